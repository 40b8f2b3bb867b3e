/*
 * Tests the multiblock Pattern matcher against a world held in a map from block position to kind.
 * A test world is either placed by hand, as the storage tank is built course by course, or drawn
 * from a pattern's own cells with some symbols swapped or removed. The tests then match at a
 * controller position and facing, and check the repeats, length, facing, block counts and the
 * configuration that Structures reads from the match. The last test checks that Pattern's builder
 * refuses malformed drawings.
 */
package dev.mcmod.hdfv.structure;

import dev.mcmod.hdfv.manufacture.CncConfig;
import dev.mcmod.hdfv.manufacture.Station;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PatternTest {

    /** Blocks by position. */
    static final class Blocks implements Pattern.World {
        /**
         * List.of keys compare by value, so a lookup with the same three coordinates finds the
         * block; an unset position reads as null.
         */
        final Map<List<Integer>, String> at = new HashMap<>();

        void set(int x, int y, int z, String kind) { at.put(List.of(x, y, z), kind); }

        public String kind(int x, int y, int z) { return at.get(List.of(x, y, z)); }

        /** Everything a drawing asks for, as its first kind, with some symbols swapped. */
        static Blocks of(List<Pattern.Cell> cells, Map<Character, String> swap) {
            var b = new Blocks();
            // Cells whose kind is null are left unset; a swapped symbol takes its new kind, and a
            // swap to the empty string marks a part to leave out.
            for (var c : cells) if (c.kind() != null) b.set(c.x(), c.y(), c.z(), swap.getOrDefault(c.symbol(), c.kind()));
            // Dropping the empty kinds leaves those positions unset, so a test can build a
            // structure without parts such as the lathe's a and t and still expect a match.
            b.at.values().removeIf(k -> k.isEmpty());
            return b;
        }
    }

    /** A storage tank built course by course around its valve at the origin, rows running toward -z. */
    static Blocks tank(int courses) {
        var b = new Blocks();
        // With 3 courses, y runs from -1 to 4: a full floor at -1, ring walls on y 0 to 3 and a
        // full roof at 4.
        int top = 1 + courses;
        for (int y = -1; y <= top; y++)
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < 5; col++) {
                    // The ring is the 16 border blocks of the 5 by 5 layer, and its inner 3 by 3
                    // stays empty.
                    boolean ring = row == 0 || row == 4 || col == 0 || col == 4;
                    String kind = y == -1 ? Structures.TANK_WALL : y == top ? Structures.TANK_ROOF
                            : ring ? Structures.TANK_WALL : null;
                    // x runs from -2 to 2 and z from 0 to -4, which puts the origin at the middle
                    // of the front row.
                    if (kind != null) b.set(col - 2, y, -row, kind);
                }
        // The valve replaces the front-middle wall block of the lowest course, which leaves that
        // course with 15 wall blocks.
        b.set(0, 0, 0, Structures.TANK_VALVE);
        return b;
    }

    @Test
    void aBuiltStorageTankIsRecognisedWithItsCoursesAndHolds() {
        var m = Structures.STORAGE_TANK.match(tank(3), 0, 0, 0, 0);
        assertNotNull(m);
        assertEquals(3, m.repeats());
        assertEquals(1, m.count(Structures.TANK_VALVE));
        assertEquals(25, m.count(Structures.TANK_ROOF));
        // 25 in the floor, 15 around the valve and 16 on each of the three repeated courses make
        // 88.
        assertEquals(25 + 15 + 3 * 16, m.count(Structures.TANK_WALL));
        assertEquals(9000 * 4, Structures.storageLitres(m));
    }

    @Test
    void incompleteFilledOrOverTallStructuresAreNotRecognised() {
        var holed = tank(3);
        // Removes a wall block from the left side of the top course.
        holed.at.remove(List.of(-2, 3, -2));
        assertNull(Structures.STORAGE_TANK.match(holed, 0, 0, 0, 0));
        var filled = tank(3);
        filled.set(0, 2, -2, Structures.TANK_WALL);                       // the inside must stay empty
        assertNull(Structures.STORAGE_TANK.match(filled, 0, 0, 0, 0));
        // Twelve courses go past the most the pattern allows, so the match fails instead of
        // stopping short.
        assertNull(Structures.STORAGE_TANK.match(tank(12), 0, 0, 0, 0));  // beyond the most courses
        var wrongValve = tank(3);
        wrongValve.set(0, 0, 0, Structures.TANK_WALL);                    // the controller is exactly its kind
        assertNull(Structures.STORAGE_TANK.match(wrongValve, 0, 0, 0, 0));
        // At x = 1 the tank has a wall and not the valve, so nothing matches there.
        assertNull(Structures.STORAGE_TANK.match(tank(3), 1, 0, 0, 0));
    }

    @Test
    void aStructureIsFoundWhicheverWayItFaces() {
        var p = Structures.PUMP_JACK_PATTERN;
        var turned = Blocks.of(p.cells(10, 64, 10, 1, 1), Map.of());
        assertEquals(Structures.WELLHEAD, turned.kind(10, 64, 6));         // a quarter turn of four blocks west
        // The drawing was turned to facing 1, so a match at facing 0 fails, while matchAnyFacing
        // finds it and reports that facing.
        assertNull(p.match(turned, 10, 64, 10, 0));
        var m = p.matchAnyFacing(turned, 10, 64, 10, 0);
        assertEquals(1, m.facing());
        assertNull(p.matchAnyFacing(new Blocks(), 10, 64, 10, 0));
    }

    @Test
    void machinesStretchSidewaysAndReadTheirConfigurationFromTheirParts() {
        var lathe = Structures.LATHE;
        // D takes nc_drive in place of its first kind, and a and t are left out; the match must
        // then read as numerical and electric.
        var built = Blocks.of(lathe.cells(0, 0, 0, 0, 1, 3), Map.of('D', "nc_drive", 'a', "", 't', ""));
        var m = lathe.match(built, 0, 0, 0, 0);
        assertEquals(3, m.length());
        assertEquals(4, m.count(Structures.LATHE_BED));          // the repeated bed and the end one
        assertTrue(Structures.numerical(m) && Structures.electric(m));
        assertTrue(Structures.toolConfig(Station.LATHE, m).nc());
        // A bed drawn nine long still matches and is clamped to maxLength, unlike the tank, whose
        // extra courses make the match fail.
        assertEquals(lathe.maxLength(), lathe.match(Blocks.of(lathe.cells(0, 0, 0, 0, 1, 9),
                Map.of('a', "", 't', "")), 0, 0, 0, 0).length());             // an over-long bed reads as the longest

        var cnc = Structures.CNC;
        var vmc = cnc.match(Blocks.of(cnc.cells(0, 0, 0, 0, 1), Map.of()), 0, 0, 0, 0);
        assertEquals(CncConfig.VMC_3, Structures.cncConfig(vmc));
        // Swapping in the turning spindle, turret, B-axis head and sub-spindle turns the plain
        // VMC_3 reading into MILL_TURN_9.
        var millTurn = cnc.match(Blocks.of(cnc.cells(0, 0, 0, 0, 1), Map.of('W', Structures.TURNING_SPINDLE,
                'X', Structures.TURRET, 'H', Structures.B_AXIS_HEAD, 'S', Structures.SUB_SPINDLE)), 0, 0, 0, 0);
        assertEquals(CncConfig.MILL_TURN_9, Structures.cncConfig(millTurn));
        var bHeadOnly = cnc.match(Blocks.of(cnc.cells(0, 0, 0, 0, 1), Map.of('H', Structures.B_AXIS_HEAD)), 0, 0, 0, 0);
        assertNull(Structures.cncConfig(bHeadOnly));                    // a B-axis head needs a turning spindle
    }

    @Test
    void aTowerIsAsTallAsItsShaftAndItsRadar() {
        var tower = Structures.TOWER_PATTERN;
        // Drawn at facing 2 with six repeats and without A, M and k, the plain tower gives heights
        // of 10.6, 12 and 12; keeping those parts raises the antenna height to 13.
        var plain = tower.match(Blocks.of(tower.cells(0, 0, 0, 2, 6), Map.of('A', "", 'M', "", 'k', "")), 0, 0, 0, 2);
        assertEquals(6, plain.repeats());
        assertEquals(new Structures.TowerHeights(10.6, 12, 12), Structures.towerHeights(plain));
        var radar = tower.match(Blocks.of(tower.cells(0, 0, 0, 2, 6), Map.of()), 0, 0, 0, 2);
        assertEquals(13, Structures.towerHeights(radar).antennaM());
    }

    @Test
    void malformedDrawingsAreRefused() {
        // Each drawing here breaks one rule: two controllers, no controller, an undeclared symbol,
        // and the two repeat ranges the builder rejects.
        assertThrows(IllegalArgumentException.class,
                () -> Pattern.builder("two").layer("CC").controller('C', "c").build());
        assertThrows(IllegalArgumentException.class, () -> Pattern.builder("none").layer("a").where('a', "a").build());
        assertThrows(IllegalArgumentException.class,
                () -> Pattern.builder("undeclared").layer("Cx").controller('C', "c").build());
        assertThrows(IllegalArgumentException.class,
                () -> Pattern.builder("low").layer("Ca").layer("aa").controller('C', "c").where('a', "a").repeat(0, 0, 1, 2).build());
        assertThrows(IllegalArgumentException.class,
                () -> Pattern.builder("inside").layer("aCa").controller('C', "c").where('a', "a").repeatAcross(1, 1, 1, 2).build());
        // repeat throws on its own, before build is ever called.
        assertThrows(IllegalArgumentException.class, () -> Pattern.builder("r").repeat(2, 1, 1, 1));
        var slot = Pattern.Slot.of("a|b", true);
        // The bar lists the kinds a slot accepts; true lets the slot also take an empty position,
        // read as null, and false refuses it.
        assertTrue(slot.takes("b") && slot.takes(null) && !slot.takes("c"));
        assertFalse(Pattern.Slot.of("a", false).takes(null));
    }
}
