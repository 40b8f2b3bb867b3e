// Stand-in for aerocore's DesignException: thrown when a design with invalid issues is compiled or read.
package dev.mcmod.aerocore.api.vehicle;

import java.util.List;

public class DesignException extends RuntimeException {
    private final List<DesignIssue> issues;

    public DesignException(List<DesignIssue> issues) {
        super(String.join("; ", issues.stream().map(DesignIssue::toString).toList()));
        this.issues = List.copyOf(issues);
    }

    public List<DesignIssue> issues() {
        return issues;
    }

    /** Throws when any issue is INVALID; extrapolations pass. */
    public static void throwIfInvalid(List<DesignIssue> issues) {
        List<DesignIssue> bad = issues.stream().filter(DesignIssue::blocking).toList();
        if (!bad.isEmpty()) throw new DesignException(bad);
    }
}
