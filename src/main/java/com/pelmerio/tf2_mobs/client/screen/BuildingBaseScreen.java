/*
 * Container screen for a placed sentry, dispenser or teleporter. It draws a panel, a health bar
 * that fills from the bottom, an upgrade readout, a sentry ammo percentage and a teleporter link
 * ID. It also offers buttons that send indexes 0 to 5 to the server through
 * handleInventoryButtonClick with the menu's container id. The aggro and teleporter buttons first
 * call a client preview method on the menu and refresh their own text, so the change shows before
 * the server answers. All six buttons are built in init. Three of them share one spot. The update
 * methods, run from init and every containerTick, pick which are visible and active from the
 * building's type, build level, sapped state and ownership.
 */
package com.pelmerio.tf2_mobs.client.screen;

import com.pelmerio.tf2_mobs.common.menu.BuildingBaseMenu;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.sapper.SapperHelper;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * 建筑基座 GUI
 * <ul>
 *   <li>拿起 + 索敌模式/喂食模式/改频/ID加减 按钮</li>
 *   <li>血量棒（左侧），悬停显示 “当前/最大”</li>
 *   <li>中部显示升级进度 MAX 或 已投材料/需求</li>
 *   <li>建造中显示 “-”；pickup 按钮状态与索敌一致</li>
 * </ul>
 */
public class BuildingBaseScreen extends AbstractContainerScreen<BuildingBaseMenu> {
    public static final String MODID = "tf2_mobs";
    /**
     * The background texture is drawn at the panel's own size in renderBg, so it covers the whole
     * 176x63 panel.
     */
    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/gui/building_base.png");

    /**
     * Index-0 button; updatePickupButtonState keeps it active only while the building is past
     * build level 0 and not sapped.
     */
    private Button pickupBtn;
    /**
     * Every one of these is created in init whatever the building is; the update methods hide and
     * disable the ones that do not match the building type or the viewer's ownership.
     */
    @Nullable private Button aggroBtn;     // Sentry
    @Nullable private Button feedModeBtn;  // Dispenser
    @Nullable private Button teleModeBtn;     // Teleporter
    @Nullable private Button teleIdMinusBtn;  // Teleporter
    @Nullable private Button teleIdPlusBtn;   // Teleporter

    // 血量条在界面中的位置与尺寸
    private static final int HP_X = 6;
    private static final int HP_Y = 6;
    private static final int HP_W = 13;
    /**
     * HP_H is both the on-screen bar height and the span of texture rows that renderHpBar samples
     * from.
     */
    private static final int HP_H = 50;

    public BuildingBaseScreen(BuildingBaseMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Set in the constructor because AbstractContainerScreen.init centres the panel by
        // computing leftPos and topPos from these sizes.
        this.imageWidth = 176;
        this.imageHeight = 63;
        // Moves the inventory label far below the panel; renderLabels is also overridden to draw
        // nothing.
        this.inventoryLabelY = 9999;
        this.titleLabelX = 6;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        // Must run first so that leftPos and topPos are ready for the button bounds below.
        super.init();

        // 拿起
        pickupBtn = addRenderableWidget(
                Button.builder(Component.translatable("gui.tf2_mobs.building.pickup"), b -> {
                    if (minecraft != null && minecraft.gameMode != null) {
                        // Sends index 0 to the menu's server-side button handler; nothing is
                        // changed locally.
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
                    }
                }).bounds(leftPos + 25, topPos + 7, 64, 22).build()
        );

        // 索敌 / 喂食
        aggroBtn = addRenderableWidget(
                Button.builder(Component.empty(), b -> {
                    if (minecraft != null && minecraft.player != null && minecraft.gameMode != null) {
                        // The preview changes client-side state first, so updateAggroButton reads
                        // the new mode through getAggroModeForUi and relabels at once; index 1 is
                        // then sent to the server.
                        menu.clientCycleAggroPreview(minecraft.player);
                        updateAggroButton();
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1);
                    }
                }).bounds(leftPos + 25, topPos + 31, 64, 22).build()
        );

        // Sits on the same spot as the aggro button; only one of them is visible for a given
        // building type. It has no client preview, so its label follows the dispenser's
        // isFeedAnyone value.
        feedModeBtn = addRenderableWidget(
                Button.builder(Component.empty(), b -> {
                    if (minecraft != null && minecraft.gameMode != null) {
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 2);
                    }
                }).bounds(leftPos + 25, topPos + 31, 64, 22).build()
        );

        // Teleporter: toggle / id minus / id plus
        teleModeBtn = addRenderableWidget(
                Button.builder(Component.empty(), b -> {
                    if (minecraft != null && minecraft.player != null && minecraft.gameMode != null) {
                        // Same preview-then-send pattern as the aggro button: toggle locally,
                        // refresh the teleporter widgets, then send index 3.
                        menu.clientToggleTeleModePreview(minecraft.player);
                        updateTeleporterUi();
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 3);
                    }
                }).bounds(leftPos + 25, topPos + 31, 64, 22).build()
        );

        teleIdMinusBtn = addRenderableWidget(
                Button.builder(Component.literal("-"), b -> {
                    if (minecraft != null && minecraft.player != null && minecraft.gameMode != null) {
                        // Sends index 4 after a local decrement; updateTeleporterUi disables this
                        // button when the ID is 0, so the screen never asks to go below 0.
                        menu.clientTeleIdDecPreview(minecraft.player);
                        updateTeleporterUi();
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 4);
                    }
                }).bounds(leftPos + 100, topPos + 38, 12, 12).build()
        );

        teleIdPlusBtn = addRenderableWidget(
                Button.builder(Component.literal("+"), b -> {
                    if (minecraft != null && minecraft.player != null && minecraft.gameMode != null) {
                        menu.clientTeleIdIncPreview(minecraft.player);
                        updateTeleporterUi();
                        // Index 5; this screen sets no upper limit on the ID.
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 5);
                    }
                }).bounds(leftPos + 155, topPos + 38, 12, 12).build()
        );

        updateFeedModeButtonStateAndText();
        updateAggroButton();
        updatePickupButtonState();
        // Runs after the type-specific updaters so that, for a non-owner, it overrides the
        // visibility they just set.
        updateOwnerOnlyButtonsVisibility();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        updatePickupButtonState();
        updateAggroButton();
        updateFeedModeButtonStateAndText();
        // Runs before updateTeleporterUi, which repeats the owner check itself and so can show the
        // teleporter buttons again only for owners.
        updateOwnerOnlyButtonsVisibility();
        updateTeleporterUi();
    }

    /* ========== 拥有者权限 ========== */
    private boolean isOwnerForUi() {
        // Ownership as the client-side menu reports it; it decides visibility only, and the server
        // still handles each sent index.
        return menu.isOwnerClient();
    }

    /**
     * For a non-owner, every button ends up hidden and disabled. For an owner, only pickup
     * visibility is set here.
     */
    private void updateOwnerOnlyButtonsVisibility() {
        boolean owner = isOwnerForUi();
        if (!owner) {
            if (pickupBtn != null)   { pickupBtn.visible = false;   pickupBtn.active = false; }
            if (aggroBtn != null)    { aggroBtn.visible = false;    aggroBtn.active  = false; }
            if (feedModeBtn != null) { feedModeBtn.visible = false; feedModeBtn.active = false; }
            if (teleModeBtn != null) { teleModeBtn.visible = false; teleModeBtn.active = false; }
            if (teleIdMinusBtn != null) { teleIdMinusBtn.visible = false; teleIdMinusBtn.active = false; }
            if (teleIdPlusBtn != null)  { teleIdPlusBtn.visible = false; teleIdPlusBtn.active = false; }
            return;
        }
        // owner=true 时仅确保 pickup 可见，其它按钮由各自更新逻辑决定可见/可用
        if (pickupBtn != null) pickupBtn.visible = true;
    }

    /* ================= 按钮状态更新 ================= */

    private void updatePickupButtonState() {
        // Any entity other than a sentry, dispenser or teleporter, or no building at all, leaves
        // pickup inactive. For example, a sentry at build level 0 counts as under construction and
        // cannot be picked up.
        if (pickupBtn == null) return;
        Entity e = menu.getBuilding();
        if (e instanceof LivingEntity le) {
            boolean sapped = SapperHelper.isSapped(le);
            boolean construction;
            if (le instanceof AbstractSentryEntity s) construction = s.getBuildLevel() == 0;
            else if (le instanceof AbstractDispenserEntity<?> d) construction = d.getBuildLevel() == 0;
            else if (le instanceof AbstractTeleporterEntity t) construction = t.getBuildLevel() == 0;
            else { pickupBtn.active = false; return; }
            pickupBtn.active = !sapped && !construction;
        } else {
            pickupBtn.active = false;
        }
    }

    /**
     * Visible only for sentries and active once built and unsapped. The label and tooltip come
     * from menu.getAggroModeForUi, so they can show a preview that the server has not yet
     * confirmed.
     */
    private void updateAggroButton() {
        if (aggroBtn == null) return;
        // Without a client player there is no mode to read, so the button is hidden.
        if (minecraft == null || minecraft.player == null) { aggroBtn.visible = false; aggroBtn.active = false; return; }

        Entity e = menu.getBuilding();
        boolean isSentry = (e instanceof AbstractSentryEntity);
        aggroBtn.visible = isSentry;
        if (!isSentry) { aggroBtn.active = false; return; }

        AbstractSentryEntity s = (AbstractSentryEntity) e;
        boolean construction = s.getBuildLevel() == 0;
        boolean sapped = SapperHelper.isSapped(s);
        aggroBtn.active = !construction && !sapped;

        MercEntity.AggroMode mode = menu.getAggroModeForUi(minecraft.player);
        // These switch expressions have no default, so they compile only while the three cases
        // cover every AggroMode constant; a new mode needs new cases here.
        aggroBtn.setMessage(switch (mode) {
            case AGGRESSIVE -> Component.translatable("gui.tf2_mobs.aggro.aggressive");
            case NEUTRAL    -> Component.translatable("gui.tf2_mobs.aggro.neutral");
            case PASSIVE    -> Component.translatable("gui.tf2_mobs.aggro.passive");
        });
        aggroBtn.setTooltip(Tooltip.create(switch (mode) {
            case AGGRESSIVE -> Component.translatable("gui.tf2_mobs.aggro.aggressive.desc");
            case NEUTRAL    -> Component.translatable("gui.tf2_mobs.aggro.neutral.desc");
            case PASSIVE    -> Component.translatable("gui.tf2_mobs.aggro.passive.desc");
        }));
    }

    /**
     * Visible only for dispensers, and active under the same built-and-unsapped rule as the other
     * buttons; its label and tooltip both come from the entity's isFeedAnyone.
     */
    private void updateFeedModeButtonStateAndText() {
        if (feedModeBtn == null) return;
        Entity e = menu.getBuilding();
        boolean isDisp = (e instanceof AbstractDispenserEntity);
        feedModeBtn.visible = isDisp;
        if (!isDisp) { feedModeBtn.active = false; return; }

        AbstractDispenserEntity<?> d = (AbstractDispenserEntity<?>) e;
        boolean construction = d.getBuildLevel() == 0;
        boolean sapped = SapperHelper.isSapped(d);
        feedModeBtn.active = !construction && !sapped;

        feedModeBtn.setMessage(d.isFeedAnyone()
                ? Component.translatable("gui.tf2_mobs.disp.feed.anyone")
                : Component.translatable("gui.tf2_mobs.disp.feed.team"));
        feedModeBtn.setTooltip(Tooltip.create(d.isFeedAnyone()
                ? Component.translatable("gui.tf2_mobs.disp.feed.anyone.desc")
                : Component.translatable("gui.tf2_mobs.disp.feed.team.desc")));
    }

    /* ================= 渲染 ================= */

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, widgets and slots first, so the tooltips drawn
        // afterwards sit on top. At most one tooltip is shown per frame: health first, then ammo,
        // else the default.
        super.render(gg, mouseX, mouseY, partialTick);

        // HP tooltip
        if (minecraft != null && minecraft.player != null) {
            LivingEntity building = (LivingEntity) menu.getBuilding();
            if (building != null && isMouseOverHpBar(mouseX, mouseY)) {
                float hp = building.getHealth();
                float max = building.getMaxHealth();
                // Locale.ROOT keeps a dot as the decimal mark on any client locale; health 150 of
                // 216 shows as "150.0/216.0".
                String s = String.format(Locale.ROOT, "%.1f/%.1f", hp, max);
                gg.renderTooltip(this.font, Component.literal(s), mouseX, mouseY);
                return;
            }
        }

        // Sentry 弹药图标 tooltip
        Entity e = menu.getBuilding();
        // Hovering the 16x16 ammo icon shows two lines, each passing current and maximum counts as
        // translation arguments.
        if (e instanceof AbstractSentryEntity s && isMouseOverAmmoIcon(mouseX, mouseY)) {
            Component l1 = Component.translatable("gui.tf2_mobs.sentry.ammo.bullets",
                    s.getBulletAmmo(), s.getBulletAmmoMax());
            Component l2 = Component.translatable("gui.tf2_mobs.sentry.ammo.rockets",
                    s.getRocketAmmo(), s.getRocketAmmoMax());
            gg.renderTooltip(this.font, List.of(l1, l2), Optional.empty(), mouseX, mouseY);
            return;
        }

        // The default container tooltip for a hovered slot is reached only when neither custom
        // tooltip was drawn.
        this.renderTooltip(gg, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics gg, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        // The texture size is given as the panel size, so the whole image maps one to one onto the
        // panel.
        gg.blit(TEX, x, y, 0, 0, this.imageWidth, this.imageHeight, this.imageWidth, this.imageHeight);

        // 血量
        renderHpBar(gg);

        // —— 中部升级进度 ——
        renderUpgradeIndicator(gg);

        // —— Sentry 弹药（总百分比）——
        renderSentryAmmoSummary(gg);

        // —— Teleporter Link ID（居中）——
        renderTeleporterIdLabel(gg);
    }

    /**
     * Draws no labels at all, so neither the title nor the inventory label appears.
     */
    @Override
    protected void renderLabels(GuiGraphics gg, int mouseX, int mouseY) { }

    /* ================= HP Bar ================= */

    // 来自 health_bar.png 的坐标与尺寸
    private static final ResourceLocation HP_TEX =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/gui/health_bar.png");
    // 纹理采样起点 (u0,v0)
    private static final int HP_U = 0, HP_V = 0;
    private static final int UPG_ICON_X = 135, UPG_ICON_Y = 7;   // 铁锭图标绘制位置
    /**
     * The text sits 4 pixels below the icon's top, roughly level with the middle of the 16-pixel
     * icon.
     */
    private static final int UPG_TEXT_X = 153, UPG_TEXT_Y = 11;
    // Sentry 弹药图标区域（弹药箱 16x16）
    private static final int AMMO_ICON_X = 91;
    private static final int AMMO_ICON_Y = 7;
    /**
     * The ammo text starts 14 pixels right of the icon, and the upgrade icon at 135 follows to the
     * right.
     */
    private static final int AMMO_TEXT_X = 105;
    private static final int AMMO_TEXT_Y = 11;

    /**
     * 按当前比例绘制 HP 条，并保证从下往上显示。
     * 核心：使用 blit 的 u/v 选择“从贴图底部开始”的区域绘制，避免下方出现空白。
     */
    private void renderHpBar(GuiGraphics gg) {
        if (minecraft == null || minecraft.player == null) return;
        LivingEntity building = (LivingEntity) menu.getBuilding();
        if (building == null) return;

        // Trace: health 30 of 50 gives frac 0.6 and fillH 30; y becomes topPos+26 and srcV 20, so
        // texture rows 20 to 49 fill the lowest 30 pixels.
        float hp = building.getHealth();
        float max = building.getMaxHealth();
        // A zero or negative maximum would make the division meaningless, so nothing is drawn.
        if (max <= 0f) return;

        float frac = Mth.clamp(hp / max, 0f, 1f);
        // The floor means anything under one pixel's worth (below 2% of the maximum here) draws no
        // bar at all.
        int fillH = (int)Math.floor(HP_H * frac);
        if (fillH <= 0) return;

        int x = leftPos + HP_X;
        int yBottom = topPos + HP_Y + HP_H; // 底部基线
        int y = yBottom - fillH;            // 实际绘制的起始 Y（目标坐标）
        int srcV  = HP_V + (HP_H - fillH);  // 从贴图 V 偏移“从底部向上”取 fillH 的像素

        gg.blit(
                HP_TEX,
                x, y,                               // 绘制位置（底部对齐）
                HP_U, srcV,                         // 纹理采样起点（V 从底部往上增长）
                HP_W, fillH                         // 绘制尺寸/采样尺寸
        );
    }

    /**
     * Half-open bounds: x from leftPos+6 up to but not including leftPos+19, y from topPos+6 up to
     * topPos+56.
     */
    private boolean isMouseOverHpBar(int mouseX, int mouseY) {
        int x0 = leftPos + HP_X;
        int y0 = topPos + HP_Y;
        return mouseX >= x0 && mouseX < x0 + HP_W &&
                mouseY >= y0 && mouseY < y0 + HP_H;
    }

    /** 绘制升级进度：铁锭图标 + 文本（不显示等级） */
    private void renderUpgradeIndicator(GuiGraphics gg) {
        Entity e = menu.getBuilding();
        if (!(e instanceof LivingEntity le)) return;

        // The -1 defaults are replaced in each matching branch; any other type returns before
        // anything is drawn.
        int buildLevel = -1, maxLevel = -1, prog = 0;
        if (le instanceof AbstractSentryEntity s) {
            buildLevel = s.getBuildLevel();
            maxLevel   = 3;
            prog       = s.getUpgradeProgress();
        } else if (le instanceof AbstractDispenserEntity<?> d) {
            buildLevel = d.getBuildLevel();
            maxLevel   = 3;
            prog       = d.getUpgradeProgress();
        } else if (le instanceof AbstractTeleporterEntity t) {
            buildLevel = t.getBuildLevel();
            maxLevel   = 3;
            prog       = t.getUpgradeProgress();
        } else {
            return;
        }

        // 图标（16x16）
        int xIcon = leftPos + UPG_ICON_X;
        int yIcon = topPos + UPG_ICON_Y;
        // The iron ingot is drawn whatever the building's state, including during construction.
        gg.renderItem(new ItemStack(Items.IRON_INGOT), xIcon, yIcon);

        // 文本：满级 "MAX"，否则显示 "进度值"（不显示等级）
        String text;
        // At level 3 or above the text is "MAX"; below that, negative progress shows as 0 over a
        // fixed 8, e.g. progress 5 gives "5/8".
        if (buildLevel >= maxLevel) {
            text = "MAX";
        } else {
            text = Math.max(0, prog) + "/8";
        }
        int xText = leftPos + UPG_TEXT_X;
        int yText = topPos + UPG_TEXT_Y;
        gg.drawString(this.font, text, xText, yText, 0x000000, false);
    }

    private void renderSentryAmmoSummary(GuiGraphics gg) {
        Entity e = menu.getBuilding();
        if (!(e instanceof AbstractSentryEntity s)) return;

        // 弹药箱图标（16x16）放在 135 的左侧
        int xIcon = leftPos + AMMO_ICON_X, yIcon = topPos + AMMO_ICON_Y;
        gg.renderItem(new ItemStack(ModItems.AMMO_BOX.get()), xIcon, yIcon);

        String text;
        // A sentry at build level 0 shows "-" instead of a percentage.
        if (s.getBuildLevel() == 0) {
            text = "-";
        } else {
            // Bullets and rockets are pooled after clamping negatives to 0; 100 of 200 bullets
            // plus 10 of 20 rockets gives 110 of 220, so 50%.
            int cur = Math.max(0, s.getBulletAmmo()) + Math.max(0, s.getRocketAmmo());
            int max = Math.max(0, s.getBulletAmmoMax()) + Math.max(0, s.getRocketAmmoMax());
            if (max <= 0) text = "-";
            else {
                // Multiplying by 100.0 works in double, so a large count cannot overflow int
                // before the division.
                int pct = (int)Math.floor(cur * 100.0 / max);
                // Caps the value at 100 when current ammo exceeds the stated maximum.
                pct = Mth.clamp(pct, 0, 100);
                text = pct + "%";
            }
        }
        gg.drawString(this.font, text, leftPos + AMMO_TEXT_X, topPos + AMMO_TEXT_Y, 0x000000, false);
    }

    /**
     * The same 16x16 half-open box that the ammo icon is drawn in.
     */
    private boolean isMouseOverAmmoIcon(int mouseX, int mouseY) {
        int x0 = leftPos + AMMO_ICON_X;
        int y0 = topPos + AMMO_ICON_Y;
        return mouseX >= x0 && mouseX < x0 + 16 &&
                mouseY >= y0 && mouseY < y0 + 16;
    }

    /**
     * Teleporter buttons show only to owners of a teleporter and are active only once it is built
     * and unsapped.
     */
    private void updateTeleporterUi() {
        if (minecraft == null || minecraft.player == null) {
            // 不是客户端/无 player：一律隐藏并禁用
            if (teleModeBtn != null) { teleModeBtn.visible = false; teleModeBtn.active = false; }
            if (teleIdMinusBtn != null) { teleIdMinusBtn.visible = false; teleIdMinusBtn.active = false; }
            if (teleIdPlusBtn != null)  { teleIdPlusBtn.visible  = false; teleIdPlusBtn.active  = false; }
            return;
        }

        Entity e = menu.getBuilding();
        boolean isTele = (e instanceof AbstractTeleporterEntity);
        boolean owner = isOwnerForUi();

        // Requiring ownership here means a non-owner's teleporter buttons stay hidden even though
        // this runs after updateOwnerOnlyButtonsVisibility.
        boolean show = owner && isTele;
        if (teleModeBtn != null) teleModeBtn.visible = show;
        if (teleIdMinusBtn != null) teleIdMinusBtn.visible = show;
        if (teleIdPlusBtn != null)  teleIdPlusBtn.visible  = show;
        if (!show) {
            if (teleModeBtn != null) teleModeBtn.active = false;
            if (teleIdMinusBtn != null) teleIdMinusBtn.active = false;
            if (teleIdPlusBtn != null)  teleIdPlusBtn.active  = false;
            return;
        }

        AbstractTeleporterEntity t = (AbstractTeleporterEntity) e;
        boolean construction = t.getBuildLevel() == 0;
        boolean sapped = SapperHelper.isSapped(t);
        boolean active = !construction && !sapped;

        if (teleModeBtn != null) {
            teleModeBtn.active = active;
            // Reads the menu's UI value, which reflects any toggle preview made before the server
            // answered.
            boolean exit = menu.isTeleExitForUi(minecraft.player);
            teleModeBtn.setMessage(exit
                    ? Component.translatable("gui.tf2_mobs.tele.mode.exit")
                    : Component.translatable("gui.tf2_mobs.tele.mode.entry"));
        }
        if (teleIdMinusBtn != null) {
            int id = menu.getTeleLinkIdForUi(minecraft.player);
            // The ID is read fresh each tick, so a decrement to 0 disables minus on the next
            // update.
            teleIdMinusBtn.active = active && id > 0;
        }
        if (teleIdPlusBtn != null) {
            teleIdPlusBtn.active = active;
        }
    }

    /** 在 ID 加减按钮之间水平居中显示 ID */
    private void renderTeleporterIdLabel(GuiGraphics gg) {
        // Drawn under the same conditions that show the ID buttons: an owner viewing a teleporter.
        if (minecraft == null || minecraft.player == null) return;
        if (!isOwnerForUi()) return; // 仅主人可见

        Entity e = menu.getBuilding();
        if (!(e instanceof AbstractTeleporterEntity)) return;

        int id = menu.getTeleLinkIdForUi(minecraft.player);
        String text = "ID: " + id;

        // 134 is about midway between the minus button's right edge (112) and the plus button's
        // left edge (155); y 41 sits 3 pixels inside the 12-pixel buttons.
        int centerX = leftPos + 134;
        int y = topPos + 41;
        int w = this.font.width(text);
        // Integer halving centres the text; "ID: 7" 30 pixels wide starts at leftPos+119.
        gg.drawString(this.font, text, centerX - w / 2, y, 0x000000, false);
    }
}
