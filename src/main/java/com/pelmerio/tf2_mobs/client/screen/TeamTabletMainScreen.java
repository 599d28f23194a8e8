/*
 * Client-side container screen for a team tablet: four command buttons sit left of the panel, with
 * a scrollable list of the tablet's selected mercs and a hover tooltip for each merc. The order
 * and aggro buttons first cycle a preview in the menu so their labels change at once, then send a
 * container button id (0 order, 1 aggro, 2 recall, 3 call everyone) through
 * handleInventoryButtonClick; the recall and call-everyone buttons only send their id.
 * updateButtons rewrites every label from menu state on init and on each containerTick. The list
 * is rebuilt from the tablet's stored UUIDs whenever it is needed, and renderBg recomputes
 * hoveredRow each frame for render to read. A row click sends a
 * TeamTabletSelectedMercActionPacket: OPEN normally, or REMOVE while shift is held.
 */
package com.pelmerio.tf2_mobs.client.screen;

import com.pelmerio.tf2_mobs.common.item.team_tablet.AustraliumTeamTabletItem;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletSelectedMercActionPacket;
import com.pelmerio.tf2_mobs.common.item.team_tablet.TeamTabletSelectionData;
import com.pelmerio.tf2_mobs.common.menu.TeamTabletMainMenu;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class TeamTabletMainScreen extends AbstractContainerScreen<TeamTabletMainMenu> {

    private Button orderBtn;
    private Button aggroBtn;
    private Button recallBtn;

    private Button callEveryoneBtn;

    /**
     * Index of the first entry shown in the list. renderBg clamps it every frame, and the scroll,
     * click and drag handlers clamp it, to the range 0 to max(0, total - 9).
     */
    private int selScroll = 0;
    private static final int SEL_ROW_H = 10;
    private static final int SEL_VISIBLE_ROWS = 9;
    /**
     * Offsets of the list from leftPos and topPos. selH works out to 9 rows * 10 px = 90 px.
     */
    private int selX = 96;
    private int selY = 50;
    private int selW = 100;
    private int selH = SEL_VISIBLE_ROWS * SEL_ROW_H;
    /**
     * Visible row under the cursor (0 to 8), or -1 when there is none. It is recomputed in
     * renderBg, which runs inside super.render before render reads it through
     * getHoveredEntryClient.
     */
    private int hoveredRow = -1;

    /**
     * sbDragging holds from a left press on the scrollbar to the next left release. sbDragOffsetY
     * keeps the cursor's distance from the thumb top, so dragging moves the thumb without a jump.
     */
    private boolean sbDragging = false;
    private int  sbDragOffsetY = 0;

    public TeamTabletMainScreen(TeamTabletMainMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The base class uses this 176x166 size to centre the panel and compute leftPos and topPos
        // before init runs.
        this.imageWidth = 176;
        this.imageHeight = 166;
    }

    @Override
    protected void init() {
        super.init();

        // Every button starts 8 px left of the panel and is 90 px wide. They stack at y 50, 72, 95
        // and 118 relative to topPos.
        final int BTN_OFF_LEFT = 8;
        final int BTN_Y        = 50;
        final int BTN_W        = 90;

        int ox = this.leftPos - BTN_OFF_LEFT;
        int oy = this.topPos + BTN_Y;

        // The preview is cycled and the labels refreshed before the id is sent, so the new label
        // appears without waiting for server sync.
        this.orderBtn = Button.builder(Component.empty(), b -> {
            if (this.minecraft == null || this.minecraft.player == null || this.minecraft.gameMode == null) {
                return;
            }
            this.menu.clientCycleOrderPreview(this.minecraft.player);
            updateButtons();
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
        }).bounds(ox, oy, BTN_W, 20).build();
        this.addRenderableWidget(this.orderBtn);

        int ax = this.leftPos - BTN_OFF_LEFT;
        int ay = this.topPos + BTN_Y + 22;

        this.aggroBtn = Button.builder(Component.empty(), b -> {
            if (this.minecraft == null || this.minecraft.player == null || this.minecraft.gameMode == null) {
                return;
            }
            this.menu.clientCycleAggroPreview(this.minecraft.player);
            updateButtons();
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 1);
        }).bounds(ax, ay, BTN_W, 20).build();
        this.addRenderableWidget(this.aggroBtn);

        int cx = this.leftPos - BTN_OFF_LEFT;
        int cy = this.topPos + BTN_Y + 45;
        // Needs no player check, because it only sends button id 3.
        this.callEveryoneBtn = Button.builder(Component.empty(), b -> {
            if (this.minecraft == null || this.minecraft.gameMode == null) return;
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 3);
        }).bounds(cx, cy, BTN_W, 20).build();
        this.addRenderableWidget(this.callEveryoneBtn);

        int rx = this.leftPos - BTN_OFF_LEFT;
        int ry = this.topPos + BTN_Y + 68;

        // Button id 2. Whether the server treats it as dismiss, cancel or summon follows the label
        // chosen in updateButtons.
        this.recallBtn = Button.builder(Component.empty(), b -> {
            if (this.minecraft == null || this.minecraft.gameMode == null) {
                return;
            }
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 2);
        }).bounds(rx, ry, BTN_W, 20).build();
        this.addRenderableWidget(this.recallBtn);

        // The buttons were built with empty text; this fills in the first labels and tooltips.
        updateButtons();
    }

    private int selAbsX() {
        return this.leftPos + this.selX;
    }

    private int selAbsY() {
        return this.topPos + this.selY;
    }

    /**
     * Half-open rectangle in screen coordinates. It includes the 6 px scrollbar strip on the
     * right, so mouseClicked must test the scrollbar first.
     */
    private boolean inSelBounds(double mouseX, double mouseY) {
        int ax = selAbsX();
        int ay = selAbsY();
        return mouseX >= ax && mouseX < ax + this.selW
                && mouseY >= ay && mouseY < ay + this.selH;
    }

    /**
     * Rightmost 6 px column of the list area, spanning its full height.
     */
    private boolean inScrollbarBounds(double mouseX, double mouseY) {
        int ax = selAbsX();
        int ay = selAbsY();
        int sbX = ax + this.selW - 6;
        return mouseX >= sbX && mouseX < sbX + 6
                && mouseY >= ay && mouseY < ay + this.selH;
    }

    /**
     * Looks the tablet up by the menu's id in the player's inventory. A missing tablet (empty
     * stack) counts as not Australium.
     */
    private boolean isAustraliumTabletActive() {
        if (this.minecraft == null || this.minecraft.player== null) return false;
        ItemStack tablet =
                TeamTabletMainMenu.findTabletById(this.minecraft.player, this.menu.getTabletId());
        return !tablet.isEmpty() && tablet.getItem() instanceof AustraliumTeamTabletItem;
    }

    /**
     * The recall button's state is chosen by priority: dimension check first, then cooldown, then
     * recall mode.
     */
    private void updateButtons() {
        if (this.minecraft == null || this.minecraft.player == null) return;

        // These switch expressions cover each enum constant with no default, so adding a constant
        // will not compile until each switch handles it.
        MercEntity.OrderMode om = this.menu.getOrderModeForUi(this.minecraft.player);
        this.orderBtn.setMessage(switch (om) {
            case HOLD   -> Component.translatable("gui.tf2_mobs.order.hold");
            case PATROL -> Component.translatable("gui.tf2_mobs.order.patrol");
            case FOLLOW -> Component.translatable("gui.tf2_mobs.order.follow");
        });
        this.orderBtn.setTooltip(Tooltip.create(switch (om) {
            case HOLD   -> Component.translatable("gui.tf2_mobs.order.hold.desc");
            case PATROL -> Component.translatable("gui.tf2_mobs.order.patrol.desc");
            case FOLLOW -> Component.translatable("gui.tf2_mobs.order.follow.desc");
        }));

        MercEntity.AggroMode am = this.menu.getAggroModeForUi(this.minecraft.player);
        this.aggroBtn.setMessage(switch (am) {
            case PASSIVE    -> Component.translatable("gui.tf2_mobs.aggro.passive");
            case NEUTRAL    -> Component.translatable("gui.tf2_mobs.aggro.neutral");
            case AGGRESSIVE -> Component.translatable("gui.tf2_mobs.aggro.aggressive");
        });
        this.aggroBtn.setTooltip(Tooltip.create(switch (am) {
            case PASSIVE -> Component.translatable("gui.tf2_mobs.aggro.passive.desc");
            case NEUTRAL -> Component.translatable("gui.tf2_mobs.aggro.neutral.desc");
            case AGGRESSIVE -> Component.translatable("gui.tf2_mobs.aggro.aggressive.desc");
        }));

        // Recall mode 0 is treated as dismiss and any other value as summon. A positive
        // dismissLeft means a dismissal is pending, and the click then offers to cancel it. A
        // positive cdLeft disables the button.
        int mode = this.menu.getRecallModeClient();
        int dismissLeft = this.menu.getDismissSecondsLeftClient();
        int cdLeft = this.menu.getCooldownSecondsLeftClient();
        boolean australiumTablet = isAustraliumTabletActive();
        boolean overworld =
                this.minecraft != null && this.minecraft.level != null
                        && this.minecraft.level.dimension() == Level.OVERWORLD;

        // The call-everyone button is shown and enabled only with an Australium tablet. It is
        // refreshed every tick through containerTick, before the recall button's early returns.
        this.callEveryoneBtn.visible = australiumTablet;
        this.callEveryoneBtn.active  = australiumTablet;
        this.callEveryoneBtn.setMessage(Component.translatable("gui.tf2_mobs.tablet.call_everyone"));
        this.callEveryoneBtn.setTooltip(Tooltip.create(Component.translatable("gui.tf2_mobs.tablet.call_everyone.desc")));

        // Without an Australium tablet, the recall button works only in the Overworld.
        if (!australiumTablet && !overworld) {
            this.recallBtn.active = false;
            this.recallBtn.setMessage(Component.translatable("gui.tf2_mobs.tablet.summon_only_overworld"));
            return;
        }

        // While the cooldown runs, the button shows the dismiss label and the tooltip gives the
        // remaining seconds, e.g. a cooldown argument of 12.
        if (cdLeft > 0) {
            this.recallBtn.active = false;
            this.recallBtn.setMessage(Component.translatable("gui.tf2_mobs.tablet.dismiss"));
            this.recallBtn.setTooltip(Tooltip.create(
                    Component.translatable("gui.tf2_mobs.tablet.cooldown", cdLeft)
            ));
            return;
        }

        this.recallBtn.active = true;
        if (mode == 0) {
            if (dismissLeft > 0) {
                this.recallBtn.setMessage(Component.translatable("gui.tf2_mobs.tablet.dismiss_cancel"));
            } else {
                this.recallBtn.setMessage(
                        Component.translatable("gui.tf2_mobs.tablet.dismiss"));
                this.recallBtn.setTooltip(
                        Tooltip.create(Component.translatable(
                                isAustraliumTabletActive()
                                        ? "gui.tf2_mobs.australium_tablet.dismiss.desc"
                                        : "gui.tf2_mobs.tablet.dismiss.desc")));
            }
        } else {
            this.recallBtn.setMessage(
                    Component.translatable("gui.tf2_mobs.tablet.summon"));
            this.recallBtn.setTooltip(
                    Tooltip.create(Component.translatable(
                            isAustraliumTabletActive()
                                    ? "gui.tf2_mobs.australium_tablet.summon.desc"
                                    : "gui.tf2_mobs.tablet.summon.desc")));
        }
    }

    /**
     * Rebuilt on every call, with no caching; renderBg calls it each frame, and click, scroll and
     * drag call it too. Only mercs the client has loaded that are alive, hired by the player, in
     * the tablet's UUID set and inside a cube 128 blocks past the player's bounding box appear. So
     * 12 selected with 2 out of range yields 10 entries.
     */
    private List<TeamTabletSelectionData.SelectedEntry> getSelectedEntriesClient() {
        if (this.minecraft == null || this.minecraft.player == null || this.minecraft.level == null) {
            return List.of();
        }
        Player p = this.minecraft.player;
        ItemStack tablet = TeamTabletMainMenu.findTabletById(p, this.menu.getTabletId());
        if (tablet.isEmpty()) return List.of();

        Set<UUID> ids = TeamTabletSelectionData.getSelectedUuids(tablet);

        List<TeamTabletSelectionData.SelectedEntry> out = new ArrayList<>();
        double r = 128.0D;
        var box = p.getBoundingBox().inflate(r);
        var mercs = this.minecraft.level.getEntitiesOfClass(MercEntity.class, box,
                m -> m.isAlive() && m.isHiredBy(p) && ids.contains(m.getUUID()));

        for (MercEntity m : mercs) {
            out.add(new TeamTabletSelectionData.SelectedEntry(m.getUUID(), m.getName().getString()));
        }

        // Sorting by name ignoring case gives renderBg and mouseClicked the same order, so a row
        // index maps to the same entry in both.
        out.sort(Comparator.comparing(TeamTabletSelectionData.SelectedEntry::name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    @Nullable
    private TeamTabletSelectionData.SelectedEntry getHoveredEntryClient(int mouseX, int mouseY) {
        // hoveredRow comes from the last renderBg, so the cursor is checked again against the
        // current bounds.
        if (this.hoveredRow < 0) return null;
        if (!inSelBounds(mouseX, mouseY)) return null;

        List<TeamTabletSelectionData.SelectedEntry> entries = getSelectedEntriesClient();
        // Row index plus scroll gives the list index. With selScroll 3 and hoveredRow 2, entry 5
        // is returned.
        int idx = this.selScroll + this.hoveredRow;
        if (idx < 0 || idx >= entries.size()) return null;
        return entries.get(idx);
    }

    /**
     * Searches the same 128-block cube as the list and returns the first living hired merc with
     * this UUID. Returns null if it has died or left range since the list was built.
     */
    @Nullable
    private MercEntity findSelectedMercClient(UUID id) {
        if (this.minecraft == null || this.minecraft.player == null || this.minecraft.level == null) {
            return null;
        }
        Player p = this.minecraft.player;

        double r = 128.0D;
        var box = p.getBoundingBox().inflate(r);

        List<MercEntity> list = this.minecraft.level.getEntitiesOfClass(MercEntity.class, box,
                m -> m.isAlive() && m.isHiredBy(p) && id.equals(m.getUUID()));
        return list.isEmpty() ? null : list.get(0);
    }

    private Component aggroKey(MercEntity.AggroMode m) {
        return switch (m) {
            case PASSIVE -> Component.translatable("gui.tf2_mobs.aggro.passive");
            case NEUTRAL -> Component.translatable("gui.tf2_mobs.aggro.neutral");
            case AGGRESSIVE -> Component.translatable("gui.tf2_mobs.aggro.aggressive");
        };
    }

    private Component orderKey(MercEntity.OrderMode m) {
        return switch (m) {
            case HOLD -> Component.translatable("gui.tf2_mobs.order.hold");
            case PATROL -> Component.translatable("gui.tf2_mobs.order.patrol");
            case FOLLOW -> Component.translatable("gui.tf2_mobs.order.follow");
        };
    }

    /**
     * Runs each client tick, so labels follow server-synced countdowns and mode changes.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        updateButtons();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
        if (inSelBounds(mouseX, mouseY) || inScrollbarBounds(mouseX, mouseY)) {
            List<TeamTabletSelectionData.SelectedEntry> entries = getSelectedEntriesClient();
            // With 12 entries maxScroll is 3. With 9 or fewer there is nothing to scroll, but the
            // event is still consumed so it does not reach the base screen.
            int maxScroll = Math.max(0, entries.size() - SEL_VISIBLE_ROWS);
            if (maxScroll <= 0) return true;

            // Only the sign of the delta counts: wheel down (negative) moves one row further down
            // the list, and each event moves exactly one row.
            int step = scrollDeltaY < 0 ? 1 : -1;
            this.selScroll = Mth.clamp(this.selScroll + step, 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Scrollbar drag start
        if (button == 0 && inScrollbarBounds(mouseX, mouseY)) {
            // Same thumb geometry as renderBg. With 18 entries, fracVisible is 0.5 and thumbH is
            // 45. With selScroll 4 of maxScroll 9, t is 0.444 and thumbY is ay + 19.
            List<TeamTabletSelectionData.SelectedEntry> entries = getSelectedEntriesClient();
            int total = entries.size();
            int maxScroll = Math.max(0, total - SEL_VISIBLE_ROWS);
            if (maxScroll <= 0) return true;

            int ay = selAbsY();
            float fracVisible = (float) SEL_VISIBLE_ROWS / (float) total;
            int thumbH = Math.max(10, (int) (selH * fracVisible));
            float t = (float) this.selScroll / (float) maxScroll;
            int thumbY = ay + (int) ((selH - thumbH) * t);

            this.sbDragging = true;
            this.sbDragOffsetY = (int) mouseY - thumbY;
            // A press outside the thumb centres the thumb on the cursor (offset thumbH / 2) and
            // jumps there at once. A press on the thumb keeps the grab offset.
            if ((int) mouseY < thumbY || (int) mouseY > thumbY + thumbH) {
                this.sbDragOffsetY = thumbH / 2;
                updateScrollFromMouseY((int) mouseY);
            }
            return true;
        }

        // Row click: open the merc, or deselect it while shift is held
        if (button == 0 && inSelBounds(mouseX, mouseY)) {
            int ax = selAbsX();
            int ay = selAbsY();

            // A left press in the scrollbar strip always returned above, so only row-area presses
            // reach here. With relY 37, row is 3.
            int relY = (int) mouseY - ay;
            int row = relY / SEL_ROW_H;

            List<TeamTabletSelectionData.SelectedEntry> entries = getSelectedEntriesClient();
            int idx = this.selScroll + row;

            // Presses on blank rows below the last entry fail the idx check and fall through to
            // the base screen.
            if (row >= 0 && row < SEL_VISIBLE_ROWS && idx >= 0 && idx < entries.size()) {
                var e = entries.get(idx);

                TeamTabletSelectedMercActionPacket.Action act =
                        this.hasShiftDown()
                                ? TeamTabletSelectedMercActionPacket.Action.REMOVE
                                : TeamTabletSelectedMercActionPacket.Action.OPEN;

                // The tablet's client copy is edited right away, so the list shrinks on the next
                // frame; the packet below still carries the removal to the server.
                if (act == TeamTabletSelectedMercActionPacket.Action.REMOVE) {
                    if (this.minecraft != null && this.minecraft.player != null) {
                        ItemStack tablet = TeamTabletMainMenu.findTabletById(this.minecraft.player, this.menu.getTabletId());
                        if (!tablet.isEmpty()) {
                            TeamTabletSelectionData.remove(tablet, e.id());
                            this.minecraft.player.getInventory().setChanged();
                        }
                    }
                    // Re-clamps scroll for the shorter list. With 10 entries and selScroll 1,
                    // removing one leaves 9, the limit becomes 0, and selScroll becomes 0.
                    int newTotal = Math.max(0, entries.size() - 1);
                    this.selScroll = Mth.clamp(this.selScroll, 0, Math.max(0, newTotal - SEL_VISIBLE_ROWS));
                }

                // Sent for both actions, carrying the tablet id, the merc's UUID and the chosen
                // action.
                PacketDistributor.sendToServer(
                        new TeamTabletSelectedMercActionPacket(this.menu.getTabletId(), e.id(), act)
                );
                return true;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release ends the drag wherever the cursor is, even outside the list.
        if (button == 0 && this.sbDragging) {
            this.sbDragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // Only the flag is checked, so dragging keeps scrolling after the cursor leaves the
        // scrollbar.
        if (this.sbDragging && button == 0) {
            updateScrollFromMouseY((int) mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    /**
     * Inverse of the thumb placement. The cursor minus the grab offset gives the thumb top,
     * clamped to the track; its share of the free track scales to a scroll index. Because
     * maxScroll > 0 means at least 10 entries, thumbH is at most 81 and the divisor is at least 9.
     * With 18 entries the free track is 45; a thumb top at ay + 30 gives t 0.667, which rounds to
     * scroll 6.
     */
    private void updateScrollFromMouseY(int mouseY) {
        List<TeamTabletSelectionData.SelectedEntry> entries = getSelectedEntriesClient();
        int total = entries.size();
        int maxScroll = Math.max(0, total - SEL_VISIBLE_ROWS);
        if (maxScroll <= 0) {
            return;
        }

        int ay = selAbsY();
        float fracVisible = (float) SEL_VISIBLE_ROWS / (float) total;
        int thumbH = Math.max(10, (int) (selH * fracVisible));

        int y = Mth.clamp(mouseY - this.sbDragOffsetY, ay, ay + (selH - thumbH));
        float t = (float) (y - ay) / (float) (selH - thumbH);
        this.selScroll = Mth.clamp(Math.round(t * maxScroll), 0, maxScroll);
    }

    /**
     * Re-clamps selScroll here because the list can shrink between frames when a merc dies or
     * leaves range. It also computes hoveredRow for render.
     */
    @Override
    protected void renderBg(GuiGraphics gg, float pt, int mouseX, int mouseY) {
        int ax = selAbsX();
        int ay = selAbsY();

        // Colours are ARGB, so the high byte sets translucency.
        gg.fill(ax, ay, ax + selW, ay + selH, 0x33000000);

        List<TeamTabletSelectionData.SelectedEntry> entries = getSelectedEntriesClient();
        int total = entries.size();

        int maxScroll = Math.max(0, total - SEL_VISIBLE_ROWS);
        if (this.selScroll > maxScroll) this.selScroll = maxScroll;
        if (this.selScroll < 0) this.selScroll = 0;

        this.hoveredRow = -1;
        if (inSelBounds(mouseX, mouseY)) {
            int relY = mouseY - ay;
            int row = relY / SEL_ROW_H;
            if (row >= 0 && row < SEL_VISIBLE_ROWS) {
                int idx = this.selScroll + row;
                if (idx >= 0 && idx < total) this.hoveredRow = row;
            }
        }

        // Stops at the last entry, so fewer than 9 entries leave blank rows at the bottom.
        for (int row = 0; row < SEL_VISIBLE_ROWS; row++) {
            int idx = this.selScroll + row;
            if (idx >= total) break;

            var e = entries.get(idx);
            String name = e.name();

            int rowY0 = ay + row * SEL_ROW_H;
            int textX = ax + 3;
            int textY = rowY0 + 1;

            boolean hover = (row == this.hoveredRow);
            if (hover) {
                // The highlight stops 7 px from the right edge, leaving the scrollbar strip
                // uncovered.
                gg.fill(ax + 1, rowY0, ax + selW - 7, rowY0 + SEL_ROW_H, 0x55FFFFFF);
            }

            int color = hover ? 0xFFAAAAAA : 0xFFFFFFFF;
            gg.drawString(this.font, name, textX, textY, color, false);
        }

        // Scrollbar
        int sbX = ax + selW - 6;
        gg.fill(sbX, ay, sbX + 6, ay + selH, 0x44000000);

        // Thumb height follows the visible share of the list, with a 10 px minimum, and it
        // brightens while dragged. With nothing to scroll, a faint full-height bar is drawn
        // instead.
        if (maxScroll > 0) {
            float fracVisible = (float) SEL_VISIBLE_ROWS / (float) total;
            int thumbH = Math.max(10, (int) (selH * fracVisible));
            float t = (float) this.selScroll / (float) maxScroll;
            int thumbY = ay + (int) ((selH - thumbH) * t);

            gg.fill(sbX + 1, thumbY, sbX + 5, thumbY + thumbH, this.sbDragging ? 0x99FFFFFF : 0x77FFFFFF);
        } else {
            gg.fill(sbX + 1, ay + 1, sbX + 5, ay + selH - 1, 0x33FFFFFF);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics gg, int mouseX, int mouseY) {
        // The base class draws labels translated to the panel origin, so these coordinates are
        // panel-relative; the header at y 36 sits above the list at y 50.
        gg.drawCenteredString(this.font, this.title, this.imageWidth / 2, 0, 0xFFFFFF);

        // The header turns red while shift is held, matching the shift-click that removes a merc.
        boolean shift = this.hasShiftDown();
        Component hdr = shift
                ? Component.translatable("gui.tf2_mobs.tablet.deselect_mode").withStyle(ChatFormatting.RED)
                : Component.translatable("gui.tf2_mobs.tablet.selected");

        gg.drawString(this.font, hdr, 96, 36, 0xFFFFFF);
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        // super.render runs renderBg, which refreshes hoveredRow before the lookup below.
        super.render(gg, mouseX, mouseY, partialTick);
        this.renderTooltip(gg, mouseX, mouseY);

        // After the standard tooltip, the hovered merc's live order, aggro and distance are shown.
        // Locale.ROOT keeps a dot as the decimal point, e.g. 23.4.
        TeamTabletSelectionData.SelectedEntry hovered = getHoveredEntryClient(mouseX, mouseY);
        if (hovered == null) return;

        MercEntity m = findSelectedMercClient(hovered.id());
        if (m == null) return;

        Component order = orderKey(m.getOrderMode());
        Component aggro = aggroKey(m.getAggroMode());

        // Stays 0.0 if the player is unavailable.
        double dist = 0.0D;
        if (this.minecraft != null && this.minecraft.player != null) {
            dist = this.minecraft.player.distanceTo(m);
        }

        Component distLine = Component.translatable("gui.tf2_mobs.tablet.distance",
                String.format(Locale.ROOT, "%.1f", dist));

        List<Component> lines = List.of(order, aggro, distLine);

        gg.renderComponentTooltip(this.font, lines, mouseX, mouseY);
    }
}
