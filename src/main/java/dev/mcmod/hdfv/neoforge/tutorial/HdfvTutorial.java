/*
 * Registers the handbook item, the milestone criterion and a per-player tutorial data attachment,
 * and keeps the player's client in step with their progress. The registries only work after
 * register has been called with the mod event bus. On login, the player's attachment decides
 * whether they get the book and the welcome messages, and then the list of completed mod
 * advancements is sent to the client. Earning a mod advancement sends that list again. The
 * handbook command and the client-bound open payload open the book at a named entry on the client.
 */
package dev.mcmod.hdfv.neoforge.tutorial;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.mcmod.hdfv.assembly.Room;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.client.ClientAccess;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The handbook: registers the handbook item, the milestone criterion and
 *  the player attachment that holds tutorial data; hands the book out and
 *  welcomes new players; syncs handbook opening and advancement progress
 *  to the client. */
@EventBusSubscriber(modid = "hdfv")
public final class HdfvTutorial {

    /**
     * These holders resolve only after register has attached the registers to the mod bus, so
     * HANDBOOK.get() in tab and loggedIn depends on that having happened.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");
    public static final DeferredRegister<CriterionTrigger<?>> TRIGGERS =
        DeferredRegister.create(Registries.TRIGGER_TYPE, "hdfv");
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "hdfv");

    public static final DeferredItem<HandbookItem> HANDBOOK =
        ITEMS.registerItem("handbook", HandbookItem::new, new Item.Properties().stacksTo(1));
    public static final DeferredHolder<CriterionTrigger<?>, Milestone> MILESTONE =
        TRIGGERS.register("milestone", Milestone::new);
    /**
     * Players start with TutorialData.EMPTY. The data is saved through its codec and copied on
     * death, so the handbook flag and driven metres survive a respawn.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<TutorialData>> DATA =
        ATTACHMENTS.register("tutorial", () -> AttachmentType
            .builder(() -> TutorialData.EMPTY)
            .serialize(TutorialData.CODEC)
            .copyOnDeath()
            .build());

    private HdfvTutorial() {}

    /**
     * Must be called once with the mod event bus. It binds all three registers and the payload
     * registration listener.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        TRIGGERS.register(modBus);
        ATTACHMENTS.register(modBus);
        modBus.addListener(HdfvTutorial::payloads);
    }

    /** Puts the handbook in the creative tab. */
    public static void tab(CreativeModeTab.Output output) {
        output.accept(HANDBOOK.get());
    }

    // ---------- milestone vocabulary ----------

    /** The family a part type belongs to: engine, wing, body, chassis or
     *  other. */
    public static String family(String partType) {
        // Engines are checked first. "hdfv:turbofan" gives "engine", "hdfv:rotor" gives "wing",
        // and a type not listed here, such as "hdfv:seat", gives "other".
        if (ENGINES.contains(partType)) return "engine";
        if (partType.equals("hdfv:wing") || partType.equals("hdfv:air_propeller")
                || partType.equals("hdfv:rotor")) return "wing";
        if (partType.equals("hdfv:body")) return "body";
        if (partType.equals("hdfv:chassis")) return "chassis";
        return "other";
    }

    /**
     * Only exact ids count as engines. A new engine type that is missing from this set is reported
     * as "other".
     */
    private static final Set<String> ENGINES = Set.of(
        "hdfv:piston_engine", "hdfv:jet_engine", "hdfv:turbofan", "hdfv:turboprop",
        "hdfv:turboshaft", "hdfv:ramjet", "hdfv:scramjet", "hdfv:pulsejet",
        "hdfv:solid_rocket", "hdfv:turbo_ramjet");

    /** The milestone kind a room's vehicles count as. */
    public static String kind(Room room) {
        // The switch has no default branch, so adding a Room constant will not compile until it is
        // given a kind here.
        return switch (room) {
            case CAR_FACTORY -> "car";
            case HANGAR -> "aircraft";
            case SHIPYARD -> "boat";
        };
    }

    // ---------- handing it out, remembering, answering ----------

    @SubscribeEvent static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        TutorialData data = player.getData(DATA);
        // The flag is set even when handing out the book is turned off in the config. The book and
        // the welcome are therefore offered only on the first login that finds the flag unset.
        if (!data.handbookGiven()) {
            if (HdfvConfig.giveHandbook()) {
                ItemStack book = new ItemStack(HANDBOOK.get());
                // With a full inventory, add returns false and the book is dropped at the player
                // instead.
                if (!player.getInventory().add(book)) player.drop(book, false);
            }
            player.setData(DATA, data.withHandbook());
            if (HdfvConfig.welcome() && player.connection != null) welcome(player);
        }
        // Progress is sent on every login, not just the first, so the client's handbook matches
        // the advancements already earned.
        sendProgress(player);
    }

    /** The one-time welcome: a clickable link to the handbook, a pointer to
     *  the advancements, and the mod's keys as the player has them bound. */
    static void welcome(ServerPlayer player) {
        // A gold, underlined link whose click runs the command text "/hdfv handbook" and whose
        // hover shows a translated hint.
        Component open = Component.translatable("hdfv.welcome.open")
            .withStyle(s -> s.withColor(ChatFormatting.GOLD)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    "/hdfv handbook"))
                .withHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    Component.translatable("hdfv.welcome.open.hover"))));
        player.sendSystemMessage(Component.translatable("hdfv.welcome.title")
            .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.translatable("hdfv.welcome.handbook", open));
        // Each key(...) argument is a keybind component, so the message shows the player's own
        // bindings, not default keys.
        player.sendSystemMessage(Component.translatable("hdfv.welcome.advancements",
            key("key.advancements")));
        player.sendSystemMessage(Component.translatable("hdfv.welcome.keys",
            key("key.hdfv.shift_up"), key("key.hdfv.shift_down"),
            key("key.hdfv.handbrake"), key("key.hdfv.couple"),
            key("key.hdfv.atc_call")));
    }

    /** A keybind component, rendered by the client as the key the player
     *  has bound. */
    private static Component key(String mapping) {
        // The server sends only the mapping name, and the client fills in the bound key when it
        // renders the component.
        return Component.keybind(mapping)
            .withStyle(ChatFormatting.YELLOW);
    }

    @SubscribeEvent static void earned(AdvancementEvent.AdvancementEarnEvent event) {
        // Advancements from other namespaces are ignored, so only mod advancements trigger a
        // resync.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getAdvancement().id().getNamespace().equals("hdfv")) {
            sendProgress(player);
        }
    }

    /** The ids of this mod's advancements the player has completed. */
    static List<String> done(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        // Scans every advancement on the server and keeps those in the "hdfv" namespace that this
        // player has completed, as full id strings.
        for (AdvancementHolder h : player.server.getAdvancements().getAllAdvancements()) {
            if (h.id().getNamespace().equals("hdfv")
                    && player.getAdvancements().getOrStartProgress(h).isDone()) {
                out.add(h.id().toString());
            }
        }
        return out;
    }

    static void sendProgress(ServerPlayer player) {
        // Fake players and players without a connection have no client to update.
        if (player instanceof FakePlayer || player.connection == null) return;
        // Only clients that know the channel are sent the payload.
        if (player.connection.hasChannel(ProgressPayload.TYPE)) {
            PacketDistributor.sendToPlayer(player, new ProgressPayload(done(player)));
        }
    }

    // ---------- networking: open, and the progress sync ----------

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // Both payloads go from server to client under protocol version "1", and each handler
        // passes its data to ClientAccess.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(OpenPayload.TYPE, OpenPayload.STREAM_CODEC,
            (payload, context) -> ClientAccess.openHandbook(payload.entry()));
        registrar.playToClient(ProgressPayload.TYPE, ProgressPayload.STREAM_CODEC,
            (payload, context) -> ClientAccess.handbookProgress(payload.done()));
    }

    /** Asks the client to open the handbook at an entry. */
    public record OpenPayload(String entry) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("hdfv", "open_handbook"));
        /**
         * The entry is encoded as UTF-8 with a 64-character limit, so a longer entry name cannot
         * be sent.
         */
        public static final StreamCodec<ByteBuf, OpenPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), OpenPayload::entry, OpenPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The ids of the player's completed advancements. */
    public record ProgressPayload(List<String> done) implements CustomPacketPayload {
        public static final Type<ProgressPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("hdfv", "tutorial_progress"));
        /**
         * The list holds at most 1024 ids of up to 256 characters each. These limits bound how
         * many completed advancements one sync can carry.
         */
        public static final StreamCodec<ByteBuf, ProgressPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(256).apply(ByteBufCodecs.list(1024)),
            ProgressPayload::done, ProgressPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Right-click opens the handbook; so does the handbook command. */
    public static final class HandbookItem extends Item {
        public HandbookItem(Properties properties) { super(properties); }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player,
                                                      InteractionHand hand) {
            // The book opens only on the client side. Both sides still report success, so the use
            // is consumed and the hand swings on the client.
            if (level.isClientSide()) ClientAccess.openHandbook("");
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand),
                level.isClientSide());
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // With no argument it opens at the empty entry "". With one word it opens at that entry,
        // so entry names cannot contain spaces.
        return Commands.literal("handbook")
            .executes(c -> open(c.getSource(), ""))
            .then(Commands.argument("entry", StringArgumentType.word())
                .executes(c -> open(c.getSource(),
                    StringArgumentType.getString(c, "entry"))));
    }

    private static int open(CommandSourceStack source, String entry)
            throws CommandSyntaxException {
        // Throws for sources that are not players, such as the server console, which makes the
        // command fail instead of sending a payload.
        ServerPlayer player = source.getPlayerOrException();
        PacketDistributor.sendToPlayer(player, new OpenPayload(entry));
        // One is the success count Brigadier reports for the command.
        return 1;
    }
}
