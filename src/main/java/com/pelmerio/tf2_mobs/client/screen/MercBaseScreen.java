/*
 * Draws the client screen for one mercenary's container menu and turns clicks into numbered
 * container-button messages. The game calls init, then containerTick each tick. Both compare the
 * merc's owner UUID with the local player and use that to decide which controls exist and which
 * are shown. Widgets only the owner may use are built lazily the first time the player owns the
 * merc. After that they are shown or hidden as ownership, class and hire state change. The render
 * methods read the merc through menu.getMerc each frame to draw health, ammo, level, hire cost and
 * kill count, plus tooltips for those areas.
 */
package com.pelmerio.tf2_mobs.client.screen;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.menu.MercBaseMenu;
import com.pelmerio.tf2_mobs.common.menu.MercTexturedButton;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractEngineerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSniperEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public class MercBaseScreen extends AbstractContainerScreen<MercBaseMenu> {
    /**
     * Namespace shared by every texture location below except BG, which spells the same namespace
     * out as a literal.
     */
    public static final String MODID = "tf2_mobs";

    /**
     * Holds the 176x222 main panel at u=0 and, from u=176, the side strip that renderBg draws
     * beside it.
     */
    private static final ResourceLocation BG = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/gui/merc_base.png");
    private static final ResourceLocation MERC_ICONS = ResourceLocation.fromNamespaceAndPath(MODID, "textures/gui/merc_icons.png");
    private static final ResourceLocation HP_TEX = ResourceLocation.fromNamespaceAndPath(MODID, "textures/gui/health_bar.png");
    private static final ResourceLocation KILL_TEX = ResourceLocation.fromNamespaceAndPath(MODID, "textures/gui/kill_count.png");
    private static final ResourceLocation LEVEL_EMPTY = ResourceLocation.fromNamespaceAndPath(MODID, "textures/gui/level_bar_empty.png");
    private static final ResourceLocation LEVEL_FULL = ResourceLocation.fromNamespaceAndPath(MODID, "textures/gui/level_bar_full.png");

    /**
     * Atlas size passed to every MercTexturedButton so that it can turn pixel UVs on MERC_ICONS
     * into texture coordinates.
     */
    private static final int TEX_W = 256;
    private static final int TEX_H = 256;
    /**
     * Width of the side strip that renderBg copies from the background texture at u=imageWidth
     * (176), to the right of the main panel.
     */
    private static final int SIDE_W = 80;

    /**
     * Screen offset of the 16x16 hire-cost item. It lies in the side strip, and render tests the
     * same 16x16 box for its tooltip.
     */
    private static final int COST_ICON_X = 180;
    private static final int COST_ICON_Y = 4;

    /**
     * Health bar box, 14 wide and 50 tall, relative to the panel origin. renderHpBar fills it
     * upward from HP_Y + HP_H, and isMouseOverHpBar hit-tests the same box.
     */
    private static final int HP_X = 76;
    private static final int HP_Y = 6;
    private static final int HP_W = 14;
    private static final int HP_H = 50;
    private static final int HP_U = 0;
    private static final int HP_V = 0;

    /**
     * Text positions for the ammo block and the Medic/Engineer resource line, all offsets from
     * leftPos/topPos.
     */
    private static final int AMMO_TITLE_X = 125;
    private static final int AMMO_TITLE_Y = 8;
    private static final int AMMO_NUM_X = 122;
    private static final int AMMO_NUM_Y1 = 26;
    private static final int AMMO_NUM_Y2 = 46;
    private static final int SPECIAL_TEXT_X = 110;
    private static final int SPECIAL_TEXT_Y = 64;

    /**
     * Frame region shared by the special-toggle button on MERC_ICONS, 44x44, into which a 42x42
     * class icon is drawn.
     */
    private static final int BIG_BTN_U = 88;
    private static final int BIG_BTN_V = 0;
    private static final int BIG_BTN_W = 44;
    private static final int BIG_BTN_H = 44;
    private static final int ICON_W = 42;
    private static final int ICON_H = 42;

    /**
     * Icon UVs for the classes that have named constants. getSpecialIconUvFor returns the
     * remaining classes' UVs as literals.
     */
    private static final int HEAVY_U = 1;
    private static final int HEAVY_V = 45;

    private static final int MEDIC_U = 45;
    private static final int MEDIC_V = 45;

    private static final int SOLDIER_U = 89;
    private static final int SOLDIER_V = 45;

    private static final int DEMO_U = 133;
    private static final int DEMO_V = 45;

    /**
     * Engineer frame (22x22) and icon (20x20) regions on the same MERC_ICONS atlas. The four
     * ENG_*_U/V pairs pick one icon each from a row at v=23.
     */
    private static final int ENG_BTN_U = 0;
    private static final int ENG_BTN_V = 0;
    private static final int ENG_BTN_W = 22;
    private static final int ENG_BTN_H = 22;

    private static final int ENG_ICON_W = 20;
    private static final int ENG_ICON_H = 20;

    private static final int ENG_SENTRY_U = 1;
    private static final int ENG_SENTRY_V = 23;

    private static final int ENG_DISP_U = 23;
    private static final int ENG_DISP_V = 23;

    private static final int ENG_DESTROY_U = 45;
    private static final int ENG_DESTROY_V = 23;

    private static final int ENG_NOAUTO_U = 67;
    private static final int ENG_NOAUTO_V = 23;

    /**
     * Kill-count icon, 32x32 in the side strip. renderBg draws it only for hired mercs, and
     * isMouseOverKillIcon uses KILL_ICON_S as the hover box.
     */
    private static final int KILL_ICON_X = 183;
    private static final int KILL_ICON_Y = 58;
    private static final int KILL_ICON_S = 32;

    // Level bar (left of HP)
    private static final int LV_W = 5;
    /**
     * Image height, and also the texture height passed to blit, so one texture pixel maps to one
     * screen pixel.
     */
    private static final int LV_H = 81;
    /**
     * Negative offset places the bar outside the panel, 15 pixels left of leftPos.
     */
    private static final int LV_X = -15;
    private static final int LV_Y = 2;

    // Level-up button
    private static final int UPG_BTN_W = 22;
    /**
     * Placed 24 pixels left of the panel and at y=86, just under the level bar, which ends at LV_Y
     * + LV_H = 83.
     */
    private static final int UPG_BTN_H = 22;
    private static final int UPG_BTN_X = -24;
    private static final int UPG_BTN_Y = 86;

    /**
     * Always built in init. updateHireButton switches its label between hire and fire, and clicks
     * send button id 0.
     */
    private Button hireBtn;

    /**
     * Owner-only controls. Each stays null until ensureOwnerOnlyButtons first needs it. After that
     * its visible/active flags are toggled rather than the widget being removed.
     */
    @Nullable private Button orderBtn;
    @Nullable private Button aggroBtn;
    @Nullable private MercTexturedButton specialBtn;
    @Nullable private Button scoutStorageBtn;
    @Nullable private Button heavyShareBtn;

    /**
     * Engineer 2x2 grid (ids 20-23), built by createEngineerButtonsIfNeeded only for an owned
     * Engineer.
     */
    @Nullable private MercTexturedButton engBtnSentry;
    @Nullable private MercTexturedButton engBtnDisp;
    @Nullable private MercTexturedButton engBtnDestroy;
    @Nullable private MercTexturedButton engBtnNoAuto;
    @Nullable private Button upgradeBtn;

    /**
     * Ownership result from the previous check. containerTick compares against it so that
     * ensureOwnerOnlyButtons reruns only when ownership flips.
     */
    private boolean lastMine = false;

    /**
     * Sets a 176x222 panel. The inventory label row works out to 222 - 94 = 128, though
     * renderLabels draws no labels.
     */
    public MercBaseScreen(MercBaseMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 222;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    /**
     * Builds the hire button, clears all owner-only references, then runs ensure, hire and owner
     * updates in that order so labels match the merc on the first frame.
     */
    @Override
    protected void init() {
        super.init();

        // Hire button sits at x = leftPos + 178, two pixels into the side strip that starts at
        // leftPos + 176.
        int bx = leftPos + 178;
        int by = topPos + 28;

        // Button id 0 goes to the server through the menu's container id. The label is empty until
        // updateHireButton fills it.
        hireBtn = Button.builder(Component.empty(), b -> {
            if (this.minecraft != null && this.minecraft.gameMode != null) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
            }
        }).bounds(bx, by, 40, 20).build();

        this.addRenderableWidget(hireBtn);

        // Nulling these makes ensureOwnerOnlyButtons build fresh widgets at the current
        // leftPos/topPos rather than toggling references from an earlier init.
        orderBtn = null;
        aggroBtn = null;
        specialBtn = null;
        scoutStorageBtn = null;
        heavyShareBtn = null;

        engBtnSentry = null;
        engBtnDisp = null;
        engBtnDestroy = null;
        engBtnNoAuto = null;
        upgradeBtn = null;

        // Records ownership before building so the first containerTick does not see a change and
        // rebuild again.
        lastMine = isMineNow();
        ensureOwnerOnlyButtons();
        updateHireButton();
        updateOwnerButtons();
    }

    /**
     * Runs each client tick. The hire label and owner-button labels are refreshed every tick, but
     * widgets are created or hidden only when ownership changes, for example right after a hire or
     * fire.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        updateHireButton();

        boolean mine = isMineNow();
        if (mine != lastMine) {
            lastMine = mine;
            ensureOwnerOnlyButtons();
        }

        updateOwnerButtons();
    }

    /**
     * Draws panel, side strip, gauges, avatar and level UI, then the class icon over the
     * storage/share area and the hire cost. Any step that finds no merc simply draws nothing.
     */
    @Override
    protected void renderBg(GuiGraphics gg, float partialTick, int mouseX, int mouseY) {
        gg.blit(BG, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        // Copies the strip from u=176 (the panel's width) at full panel height, so the two regions
        // must sit side by side in BG.
        gg.blit(BG, this.leftPos + this.imageWidth, this.topPos, this.imageWidth, 0, SIDE_W, this.imageHeight);

        renderHpBar(gg);
        renderAmmoIndicators(gg);
        renderSpecialIndicator(gg);
        renderMercAvatar(gg, mouseX, mouseY, partialTick);
        renderLevelBar(gg);
        renderUpgradeButtonIcon(gg);

        // Chest for an owned hired Scout and sandvich for an owned hired Heavy carrying a
        // sandvich. Both sit at (128,60), inside the 74x16 area used by the storage and share
        // buttons.
        if (this.minecraft != null && this.minecraft.player != null) {
            MercEntity merc = this.menu.getMerc(this.minecraft.player);

            if (merc instanceof com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity && merc.isHired() && isMineNow()) {
                gg.renderItem(new ItemStack(net.minecraft.world.item.Items.CHEST), this.leftPos + 128, this.topPos + 60);
            }

            if (merc instanceof com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity heavy
                && heavy.getSecondaryWeaponClient() == com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity.HeavySecondaryWeapon.SANDVICH
                && merc.isHired() && isMineNow()) {

                gg.renderItem(new ItemStack(com.pelmerio.tf2_mobs.common.registry.ModItems.SANDVICH.get()), this.leftPos + 128, this.topPos + 60);
            }
        }

        // The cost block stops early for mercs that cannot be hired or have no positive cost. The
        // kill icon is drawn only after those checks pass.
        if (this.minecraft != null && this.minecraft.player != null) {
            MercEntity merc = this.menu.getMerc(this.minecraft.player);
            if (merc == null || !merc.canBeHired()) return;

            int cost = merc.getHireCost();
            if (cost <= 0) return;

            // Uses the blit overload with explicit texture size 32x32, so the whole kill_count
            // texture fills the 32x32 box.
            if (merc.isHired()) {
                gg.blit(KILL_TEX, this.leftPos + KILL_ICON_X, this.topPos + KILL_ICON_Y,
                        0, 0, 32, 32, 32, 32);
            }

            // The cost number is passed as the decoration text, so it appears in the count corner
            // of the hire item; a cost of 5 shows "5" over the item.
            ItemStack stack = new ItemStack(merc.hireItem());
            gg.renderItem(stack, this.leftPos + COST_ICON_X, this.topPos + COST_ICON_Y);
            gg.renderItemDecorations(this.font, stack, this.leftPos + COST_ICON_X, this.topPos + COST_ICON_Y, String.valueOf(cost));
        }
    }

    /**
     * Tooltips are chosen by priority: HP bar, then kill icon (each returns at once), then the
     * hire item, then the level-up button.
     */
    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        super.render(gg, mouseX, mouseY, partialTick);
        this.renderTooltip(gg, mouseX, mouseY);

        if (this.minecraft != null && this.minecraft.player != null) {
            MercEntity merc = this.menu.getMerc(this.minecraft.player);
            if (merc == null) return;

            if (isMouseOverHpBar(mouseX, mouseY)) {
                float hp = merc.getHealth();
                float max = merc.getMaxHealth();
                // Locale.ROOT keeps a dot as the decimal mark, for example 17.5 health of 30 shows
                // "17.5/30.0".
                String s = String.format(Locale.ROOT, "%.1f/%.1f", hp, max);
                gg.renderTooltip(font, Component.literal(s), mouseX, mouseY);
                return;
            }

            // Only hired mercs respond, matching renderBg, which draws the kill icon only when
            // isHired is true.
            if (merc.isHired() && isMouseOverKillIcon(mouseX, mouseY)) {
                int kills = merc.getKillCount();
                gg.renderTooltip(font, Component.translatable("gui.tf2_mobs.kills", kills), mouseX, mouseY);
                return;
            }

            if (merc.canBeHired()) {
                int x = this.leftPos + COST_ICON_X;
                int y = this.topPos + COST_ICON_Y;
                // Same 16x16 box that renderBg draws the hire item in at COST_ICON_X/Y.
                if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                    ItemStack stack = new ItemStack(merc.hireItem());
                    gg.renderTooltip(this.font, stack, mouseX, mouseY);
                }
            }

            // Reached only when neither the HP nor the kill tooltip returned. The method does its
            // own hover and visibility checks.
            renderUpgradeTooltip(gg, mouseX, mouseY);
        }
    }

    /**
     * Overridden empty so the container title and inventory label are never drawn over the custom
     * panel.
     */
    @Override
    protected void renderLabels(GuiGraphics gg, int mouseX, int mouseY) {
        // Title and inventory labels are not drawn
    }

    /**
     * True only when a player and merc exist and the merc's owner UUID equals the player's. An
     * unowned merc, with a null UUID, counts as not mine.
     */
    private boolean isMineNow() {
        if (this.minecraft == null || this.minecraft.player == null) return false;
        MercEntity merc = this.menu.getMerc(this.minecraft.player);
        if (merc == null) return false;
        UUID owner = merc.getOwnerUUID();
        return owner != null && owner.equals(this.minecraft.player.getUUID());
    }

    /**
     * Non-owners get every owner-only widget hidden and nothing built. For the owner, each widget
     * is created on first need and re-enabled afterward. At the end updateOwnerButtons sets the
     * current labels.
     */
    private void ensureOwnerOnlyButtons() {
        if (!isMineNow()) {
            setOwnerOnlyVisible(false);
            return;
        }

        if (orderBtn == null) {
            int ox = this.leftPos + 9;
            int oy = this.topPos + 84;

            orderBtn = Button.builder(Component.empty(), b -> {
                if (this.minecraft == null || this.minecraft.gameMode == null) return;
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 1);
            }).bounds(ox, oy, 80, 22).build();

            this.addRenderableWidget(orderBtn);
        } else {
            // Reused after a hide. Visible and active must both be reset, because
            // setOwnerOnlyVisible cleared both.
            orderBtn.visible = true;
            orderBtn.active = true;
        }

        if (aggroBtn == null) {
            int ax = this.leftPos + 9;
            int ay = this.topPos + 110;

            // Cycles the menu's client-side preview first and relabels at once, then sends id 2,
            // so the label changes before the server replies.
            aggroBtn = Button.builder(Component.empty(), b -> {
                if (this.minecraft == null || this.minecraft.player == null) return;
                this.menu.clientCycleAggroPreview(this.minecraft.player);
                updateOwnerButtons();
                if (this.minecraft.gameMode != null) {
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 2);
                }
            }).bounds(ax, ay, 80, 22).build();

            this.addRenderableWidget(aggroBtn);
        } else {
            aggroBtn.visible = true;
            aggroBtn.active = true;
        }

        // Sends id 30. updateOwnerButtons may hide or disable this button again, depending on
        // config, hire state and level.
        if (upgradeBtn == null) {
            int x = this.leftPos + UPG_BTN_X;
            int y = this.topPos + UPG_BTN_Y;

            upgradeBtn = Button.builder(Component.empty(), b -> {
                if (this.minecraft == null || this.minecraft.gameMode == null) return;
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 30);
            }).bounds(x, y, UPG_BTN_W, UPG_BTN_H).build();

            this.addRenderableWidget(upgradeBtn);
        } else {
            upgradeBtn.visible = true;
            upgradeBtn.active = true;
            // Only this reused button and the storage/share buttons get their position reset here.
            // Other reused buttons keep the coordinates they were built with.
            upgradeBtn.setPosition(this.leftPos + UPG_BTN_X, this.topPos + UPG_BTN_Y);
        }

        // isMineNow returned true above, which already proves minecraft and player are non-null
        // here.
        net.minecraft.client.player.LocalPlayer player = this.minecraft.player;
        MercEntity merc = this.menu.getMerc(player);
        if (merc != null) {
            // Built only for a class that hasSpecialToggleButton accepts. An Engineer gets its own
            // four-button grid in roughly the same spot instead.
            if (specialBtn == null && hasSpecialToggleButton(merc)) {
                int sx = this.leftPos + 114;
                int sy = this.topPos + 85;

                // Two-element array {u, v} for the class icon on MERC_ICONS, drawn inside the
                // shared BIG_BTN frame.
                int[] uv = getSpecialIconUvFor(merc);

                // The last argument is a supplier re-read by the button, reporting the merc's
                // special toggle so the button can show its on state; id 10 toggles it.
                specialBtn = new MercTexturedButton(
                        sx, sy,
                        BIG_BTN_W, BIG_BTN_H,
                        b -> {
                            if (this.minecraft == null || this.minecraft.gameMode == null) return;
                            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 10);
                        },
                        MERC_ICONS,
                        TEX_W, TEX_H,
                        BIG_BTN_U, BIG_BTN_V,
                        BIG_BTN_W, BIG_BTN_H,
                        uv[0], uv[1],
                        ICON_W, ICON_H,
                        () -> {
                            if (this.minecraft == null || this.minecraft.player == null) return false;
                            MercEntity m = this.menu.getMerc(this.minecraft.player);
                            return m != null && m.isSpecialToggleOn();
                        }
                );

                // Classes without a tooltip entry, for which getSpecialButtonTooltip returns null,
                // get no tooltip.
                Component tip = getSpecialButtonTooltip(merc);
                if (tip != null) specialBtn.setTooltip(Tooltip.create(tip));

                this.addRenderableWidget(specialBtn);

            } else if (specialBtn != null) {
                // Recomputed because the qualifying condition can change while the screen is open,
                // for example a Heavy's secondary weapon or a Demoman's shield.
                specialBtn.visible = hasSpecialToggleButton(merc);
                specialBtn.active = specialBtn.visible;
            }

            // Each helper checks class, ownership and hire state itself, and hides its own buttons
            // when those fail.
            createEngineerButtonsIfNeeded();
            createScoutStorageButtonIfNeeded();
            createHeavyShareButtonIfNeeded();
        }

        updateOwnerButtons();
    }

    /**
     * Covers the order, aggro, special, Engineer and upgrade buttons. The Scout storage and Heavy
     * share buttons are hidden by their own creator methods.
     */
    private void setOwnerOnlyVisible(boolean v) {
        if (orderBtn != null) { orderBtn.visible = v; orderBtn.active = v; }
        if (aggroBtn != null) { aggroBtn.visible = v; aggroBtn.active = v; }
        if (specialBtn != null) { specialBtn.visible = v; specialBtn.active = v; }

        if (engBtnSentry != null) { engBtnSentry.visible = v; engBtnSentry.active = v; }
        if (engBtnDisp != null) { engBtnDisp.visible = v; engBtnDisp.active = v; }
        if (engBtnDestroy != null) { engBtnDestroy.visible = v; engBtnDestroy.active = v; }
        if (engBtnNoAuto != null) { engBtnNoAuto.visible = v; engBtnNoAuto.active = v; }
        if (upgradeBtn != null) { upgradeBtn.visible = v; upgradeBtn.active = v; }

    }

    /**
     * Active unless another player owns the merc. The label reads fire for the owner and hire
     * otherwise. With no merc the button is disabled and blank.
     */
    private void updateHireButton() {
        if (this.minecraft == null || this.minecraft.player == null) return;

        net.minecraft.client.player.LocalPlayer player = this.minecraft.player;
        MercEntity merc = this.menu.getMerc(player);
        if (merc == null) {
            hireBtn.active = false;
            hireBtn.setMessage(Component.empty());
            return;
        }

        // mine and other differ only when an owner exists. An unowned merc has both false and
        // shows an active hire button.
        UUID owner = merc.getOwnerUUID();
        boolean mine = owner != null && owner.equals(player.getUUID());
        boolean other = owner != null && !owner.equals(player.getUUID());

        hireBtn.active = !other;
        hireBtn.setMessage(mine ? Component.translatable("gui.tf2_mobs.fire") : Component.translatable("gui.tf2_mobs.hire"));
    }

    /**
     * Refreshes labels and tooltips from merc state each tick, and hides all owner-only widgets
     * when ownership is lost.
     */
    private void updateOwnerButtons() {
        if (this.minecraft == null || this.minecraft.player == null) return;
        MercEntity merc = this.menu.getMerc(this.minecraft.player);
        if (merc == null) return;

        boolean mine = isMineNow();
        if (!mine) {
            setOwnerOnlyVisible(false);
            return;
        }

        if (orderBtn != null) orderBtn.visible = true;
        if (aggroBtn != null) aggroBtn.visible = true;
        if (specialBtn != null) specialBtn.visible = true;

        // Order mode comes straight from the entity, so the label follows server sync. The switch
        // covers every OrderMode constant, and a new constant would stop it from compiling.
        if (orderBtn != null) {
            MercEntity merc2 = merc;
            MercEntity.OrderMode mode = merc2.getOrderMode();
            orderBtn.setMessage(switch (mode) {
                case HOLD -> Component.translatable("gui.tf2_mobs.order.hold");
                case PATROL -> Component.translatable("gui.tf2_mobs.order.patrol");
                case FOLLOW -> Component.translatable("gui.tf2_mobs.order.follow");
            });
            orderBtn.setTooltip(Tooltip.create(switch (mode) {
                case HOLD -> Component.translatable("gui.tf2_mobs.order.hold.desc");
                case PATROL -> Component.translatable("gui.tf2_mobs.order.patrol.desc");
                case FOLLOW -> Component.translatable("gui.tf2_mobs.order.follow.desc");
            }));
        }

        if (aggroBtn != null) {
            // Read through the menu rather than the entity so that the preview set by the aggro
            // click shows before the server confirms.
            MercEntity.AggroMode mode = this.menu.getAggroModeForUi(this.minecraft.player);
            aggroBtn.setMessage(switch (mode) {
                case AGGRESSIVE -> Component.translatable("gui.tf2_mobs.aggro.aggressive");
                case NEUTRAL -> Component.translatable("gui.tf2_mobs.aggro.neutral");
                case PASSIVE -> Component.translatable("gui.tf2_mobs.aggro.passive");
            });
            aggroBtn.setTooltip(Tooltip.create(switch (mode) {
                case AGGRESSIVE -> Component.translatable("gui.tf2_mobs.aggro.aggressive.desc");
                case NEUTRAL -> Component.translatable("gui.tf2_mobs.aggro.neutral.desc");
                case PASSIVE -> Component.translatable("gui.tf2_mobs.aggro.passive.desc");
            }));
        }
        // Level-up button state
        if (upgradeBtn != null) {
            MercEntity merc2 = this.menu.getMerc(this.minecraft.player);

            // The config flag, ownership, life and hire state must all hold. Otherwise the button
            // is hidden, even if ensureOwnerOnlyButtons has just shown it.
            boolean enabled = ModCommonConfig.COMMON.general.mercLevelingEnabled.get();
            boolean mine2 = isMineNow();
            boolean ok = enabled && mine2 && merc2 != null && merc2.isAlive() && merc2.isHired();

            if (!ok) {
                upgradeBtn.visible = false;
                upgradeBtn.active = false;
            } else {
                int lvlUi = getMercLevelUi(merc2); // 0..8
                boolean max = lvlUi >= 8; // disable purchases at max
                upgradeBtn.visible = true;
                upgradeBtn.active = !max;
            }
        }


    }

    /**
     * Draws the live merc entity so that it turns toward the mouse.
     */
    private void renderMercAvatar(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (this.minecraft == null || this.minecraft.player == null) return;

        MercEntity merc = this.menu.getMerc(this.minecraft.player);
        if (merc == null) return;

        int centerX = this.leftPos + 50;
        int centerY = this.topPos + 70;

        // The box spans 64x64 pixels, from (leftPos+18, topPos+14) to (leftPos+82, topPos+78), at
        // scale 28 with a small 0.0625 vertical offset.
        InventoryScreen.renderEntityInInventoryFollowsMouse(
                graphics,
                centerX - 32, centerY - 56,
                centerX + 32, centerY + 8,
                28,
                0.0625F,
                mouseX, mouseY,
                merc
        );
    }

    /**
     * Fills the bar from the bottom by the health fraction, taking the same bottom rows of the
     * texture so the art stays anchored.
     */
    private void renderHpBar(GuiGraphics gg) {
        if (this.minecraft == null || this.minecraft.player == null) return;

        MercEntity merc = this.menu.getMerc(this.minecraft.player);
        if (merc == null) return;

        float hp = merc.getHealth();
        float max = merc.getMaxHealth();
        // A max of zero or less would divide by zero, so nothing is drawn.
        if (max <= 0f) return;

        float frac = Mth.clamp(hp / max, 0f, 1f);
        // Example: 15 of 20 health gives frac 0.75, fillH = floor(37.5) = 37 and y = topPos + 56 -
        // 37 = topPos + 19.
        int fillH = (int) Math.floor(HP_H * frac);
        if (fillH <= 0) return;

        int x = this.leftPos + HP_X;
        int yBottom = this.topPos + HP_Y + HP_H;
        int y = yBottom - fillH;

        int srcU = HP_U;
        // Skips the top (50 - fillH) texture rows; for the example srcV = 13, so rows 13..49 are
        // drawn.
        int srcV = HP_V + (HP_H - fillH);

        // This overload takes no texture size and assumes a 256x256 texture, so health_bar.png is
        // addressed in 256-pixel space.
        gg.blit(HP_TEX, x, y, srcU, srcV, HP_W, fillH);
    }

    /**
     * Half-open bounds: x from HP_X inclusive to HP_X + 14 exclusive, so the pixel just past the
     * bar is not hovered.
     */
    private boolean isMouseOverHpBar(int mouseX, int mouseY) {
        int x0 = this.leftPos + HP_X;
        int y0 = this.topPos + HP_Y;
        return mouseX >= x0 && mouseX < x0 + HP_W
            && mouseY >= y0 && mouseY < y0 + HP_H;
    }

    // ===== Level UI =====

    private int getMercLevelUi(MercEntity merc) {
        // Clamps the entity level to 0..8, the range the bar, the max check and the tooltip title
        // use; a level of 11 reads as 8.
        int v = merc.getMercLevel();
        return Mth.clamp(v, 0, 8);
    }

    /**
     * Drawn only with leveling enabled and for a hired merc. The empty bar always draws first, and
     * the full texture covers its lower part.
     */
    private void renderLevelBar(GuiGraphics gg) {
        if (!ModCommonConfig.COMMON.general.mercLevelingEnabled.get()) return;
        if (this.minecraft == null || this.minecraft.player == null) return;

        MercEntity merc = this.menu.getMerc(this.minecraft.player);
        if (merc == null) return;
        if (!merc.isHired()) return;

        int x = this.leftPos + LV_X;
        int y = this.topPos + LV_Y;

        // Passing the 5x81 texture size makes the UVs plain pixel offsets into
        // level_bar_empty.png.
        gg.blit(LEVEL_EMPTY, x, y, 0, 0, LV_W, LV_H, LV_W, LV_H);

        int level = getMercLevelUi(merc);
        int filled = Mth.clamp(level, 0, 8);

        // Level 3 gives floor(81 * 3/8) = floor(30.375) = 30 rows, and level 8 gives all 81. Level
        // 0 leaves only the empty bar.
        int fillH = (int) Math.floor(LV_H * (filled / 8.0));
        if (fillH <= 0) return;

        // The same offset moves both the screen y and the source v, so the full texture shows from
        // its bottom; for level 3 rows 51..80 are drawn at y+51.
        int srcY = LV_H - fillH;
        gg.blit(LEVEL_FULL, x, y + srcY, 0, srcY, LV_W, fillH, LV_W, LV_H);
    }

    private void renderUpgradeButtonIcon(GuiGraphics gg) {
        if (upgradeBtn == null || !upgradeBtn.visible) return;
        // The 3-pixel inset centres the 16x16 bottle in the 22x22 button (3 + 16 + 3 = 22).
        int ix = upgradeBtn.getX() + 3;
        int iy = upgradeBtn.getY() + 3;
        gg.renderItem(new ItemStack(Items.EXPERIENCE_BOTTLE), ix, iy);
    }

    /**
     * At level 8 the tooltip shows only a max-level line. Below that it lists XP cost, the
     * player's XP, HP gain and next-level damage and speed multipliers.
     */
    private void renderUpgradeTooltip(GuiGraphics gg, int mouseX, int mouseY) {
        if (upgradeBtn == null || !upgradeBtn.visible) return;
        if (!upgradeBtn.isMouseOver(mouseX, mouseY)) return;

        if (this.minecraft == null || this.minecraft.player == null) return;
        net.minecraft.client.player.LocalPlayer player = this.minecraft.player;

        MercEntity merc = this.menu.getMerc(player);
        if (merc == null) return;
        if (!ModCommonConfig.COMMON.general.mercLevelingEnabled.get()) return;

        // lvl is the raw entity level, used as the exponent below. lvlUi is the clamped value
        // shown in the title.
        int lvl = merc.getMercLevel();
        int lvlUi = getMercLevelUi(merc);

        if (lvlUi >= 8) {
            gg.renderTooltip(this.font, Component.translatable("gui.tf2_mobs.level.max"), mouseX, mouseY);
            return;
        }

        // Cost comes from the entity, and the player's XP total from a static MercEntity helper.
        int cost = merc.getNextLevelCostXp();
        int have = com.pelmerio.tf2_mobs.common.world.entity.MercEntity.getPlayerTotalXp(player);

        // Bases below 1.0 are raised to 1.0, so each estimate is at least the current value and
        // never drops.
        double hMultBase = Math.max(1.0, ModCommonConfig.COMMON.general.mercLevelHealthMult.get());
        double dMultBase = Math.max(1.0, ModCommonConfig.COMMON.general.mercLevelDamageMult.get());
        double sMultBase = Math.max(1.0, ModCommonConfig.COMMON.general.mercLevelSpeedMult.get());

        // current multipliers and next multipliers
        double curHMult = Math.pow(hMultBase, lvl);
        // Multipliers grow geometrically: with base 1.05 and lvl 2, next = 1.05^3 ≈ 1.16.
        double nxtHMult = Math.pow(hMultBase, lvl + 1);

        double curDMult = Math.pow(dMultBase, lvl);
        double nxtDMult = Math.pow(dMultBase, lvl + 1);

        double curSMult = Math.pow(sMultBase, lvl);
        double nxtSMult = Math.pow(sMultBase, lvl + 1);

        // HP gain estimate (based on current max HP)
        float curMaxHp = merc.getMaxHealth();
        // Divides out the current multiplier to recover the base max, then applies the next one.
        // With base 1.1, lvl 2 and max 24.2 that gives 20 * 1.331 = 26.62, a gain of about 2.4.
        float nextMaxHp = (float) (curMaxHp / Math.max(1e-9, curHMult) * nxtHMult);
        float hpGain = nextMaxHp - curMaxHp;

        // The first argument after the title key is lvlUi and the second is the fixed maximum 8.
        // Damage and speed show next-level totals with two decimals, not the step.
        java.util.ArrayList<Component> lines = new java.util.ArrayList<>();
        lines.add(Component.translatable("gui.tf2_mobs.level.title", lvlUi, 8));
        lines.add(Component.translatable("gui.tf2_mobs.level.cost", cost));
        lines.add(Component.translatable("gui.tf2_mobs.level.have", have));
        lines.add(Component.empty());
        lines.add(Component.translatable("gui.tf2_mobs.level.hp_gain", String.format(Locale.ROOT, "%.1f", hpGain)));
        lines.add(Component.translatable("gui.tf2_mobs.level.dmg_mult", String.format(Locale.ROOT, "%.2f", nxtDMult)));
        lines.add(Component.translatable("gui.tf2_mobs.level.spd_mult", String.format(Locale.ROOT, "%.2f", nxtSMult)));

        gg.renderComponentTooltip(this.font, lines, mouseX, mouseY);
    }


    /**
     * Same half-open test as the HP bar, over the 32x32 box at KILL_ICON_X/Y.
     */
    private boolean isMouseOverKillIcon(int mouseX, int mouseY) {
        int x0 = this.leftPos + KILL_ICON_X;
        int y0 = this.topPos + KILL_ICON_Y;
        return mouseX >= x0 && mouseX < x0 + KILL_ICON_S
            && mouseY >= y0 && mouseY < y0 + KILL_ICON_S;
    }

    /**
     * Shows current/max for primary and secondary slots, for example "4/6". A slot whose max ammo
     * is 0 or below shows "-".
     */
    private void renderAmmoIndicators(GuiGraphics gg) {
        if (this.minecraft == null || this.minecraft.player == null) return;

        MercEntity merc = this.menu.getMerc(this.minecraft.player);
        if (merc == null) return;

        var PRIMARY = MercEntity.WeaponSlot.PRIMARY;
        var SECONDARY = MercEntity.WeaponSlot.SECONDARY;

        int curP = merc.getAmmo(PRIMARY);
        int maxP = merc.maxAmmo(PRIMARY);

        int curS = merc.getAmmo(SECONDARY);
        int maxS = merc.maxAmmo(SECONDARY);

        String pVal = (maxP > 0) ? (curP + "/" + maxP) : "-";
        String sVal = (maxS > 0) ? (curS + "/" + maxS) : "-";

        int xTitle = this.leftPos + AMMO_TITLE_X;
        int yTitle = this.topPos + AMMO_TITLE_Y;

        // Drawn in black (0x000000) without shadow, like the other text on this panel.
        gg.drawString(this.font, Component.translatable("gui.tf2_mobs.ammo"), xTitle, yTitle, 0x000000, false);


        int x = this.leftPos + AMMO_NUM_X;
        gg.drawString(this.font, pVal, x, this.topPos + AMMO_NUM_Y1, 0x000000, false);
        gg.drawString(this.font, sVal, x, this.topPos + AMMO_NUM_Y2, 0x000000, false);
    }

    /**
     * Only Medic and Engineer mercs get a resource line here. Every other class draws nothing.
     */
    private void renderSpecialIndicator(GuiGraphics gg) {
        if (this.minecraft == null || this.minecraft.player == null) return;

        MercEntity merc = this.menu.getMerc(this.minecraft.player);
        if (merc == null) return;

        int x = this.leftPos + SPECIAL_TEXT_X;
        int y = this.topPos + SPECIAL_TEXT_Y;

        if (merc instanceof AbstractMedicEntity m) {
            float frac = Mth.clamp(m.getUberChargeFractionClient(), 0f, 1f);
            // Rounds half up to a whole percent; 0.456 becomes floor(45.6 + 0.5) = 46.
            int pct = (int) Math.floor(frac * 100f + 0.5f);

            gg.drawString(this.font,
                Component.translatable("gui.tf2_mobs.special.uber", pct),
                x, y, 0x000000, false);

        } else if (merc instanceof AbstractEngineerEntity e) {
            int metal = e.getMetal();

            gg.drawString(this.font,
                Component.translatable("gui.tf2_mobs.special.metal", metal),
                x, y, 0x000000, false);
        }
    }

    /**
     * A Demoman with a knight shield gets no toggle. A Heavy gets one only while its secondary is
     * the sandvich. Of the other classes, only the seven listed below qualify, and the Engineer is
     * not among them.
     */
    private boolean hasSpecialToggleButton(MercEntity merc) {
        // Checked before the list below, where every other Demoman returns true.
        if (merc instanceof AbstractDemomanEntity d && d.hasKnightShieldOffhand()) return false;

        if (merc instanceof AbstractHeavyEntity heavy) {
            return heavy.getSecondaryWeaponClient() == AbstractHeavyEntity.HeavySecondaryWeapon.SANDVICH;
        }

        return merc instanceof AbstractMedicEntity
            || merc instanceof AbstractSoldierEntity
            || merc instanceof AbstractDemomanEntity
            || merc instanceof AbstractScoutEntity
            || merc instanceof AbstractSniperEntity
            || merc instanceof AbstractPyroEntity
            || merc instanceof AbstractSpyEntity;
    }

    /**
     * Returns a new {u, v} pair for the class icon on MERC_ICONS. A class with no match falls back
     * to the Heavy icon.
     */
    private int[] getSpecialIconUvFor(MercEntity merc) {
        if (merc instanceof AbstractHeavyEntity) return new int[]{HEAVY_U, HEAVY_V};

        if (merc instanceof AbstractMedicEntity) return new int[]{MEDIC_U, MEDIC_V};
        if (merc instanceof AbstractSoldierEntity) return new int[]{SOLDIER_U, SOLDIER_V};
        if (merc instanceof AbstractDemomanEntity) return new int[]{DEMO_U, DEMO_V};

        if (merc instanceof AbstractScoutEntity) return new int[]{177, 45};
        if (merc instanceof AbstractSniperEntity) return new int[]{133, 1};
        if (merc instanceof AbstractPyroEntity) return new int[]{177, 1};
        if (merc instanceof AbstractSpyEntity) return new int[]{1, 89};

        return new int[]{HEAVY_U, HEAVY_V};
    }

    /**
     * Null tells the caller to skip setting a tooltip.
     */
    @Nullable
    private Component getSpecialButtonTooltip(MercEntity merc) {
        if (merc instanceof AbstractHeavyEntity) return Component.translatable("gui.tf2_mobs.special_btn.heavy");
        if (merc instanceof AbstractSoldierEntity) return Component.translatable("gui.tf2_mobs.special_btn.soldier");
        if (merc instanceof AbstractMedicEntity) return Component.translatable("gui.tf2_mobs.special_btn.medic");
        if (merc instanceof AbstractDemomanEntity) return Component.translatable("gui.tf2_mobs.special_btn.demoman");
        if (merc instanceof AbstractScoutEntity) return Component.translatable("gui.tf2_mobs.special_btn.scout");
        if (merc instanceof AbstractSniperEntity) return Component.translatable("gui.tf2_mobs.special_btn.sniper");
        if (merc instanceof AbstractPyroEntity) return Component.translatable("gui.tf2_mobs.special_btn.pyro");
        if (merc instanceof AbstractSpyEntity) return Component.translatable("gui.tf2_mobs.special_btn.spy");
        return null;
    }

    /**
     * Builds or shows the 2x2 Engineer grid for an owned Engineer, and hides the grid for any
     * other merc or owner. Buttons sit 22 wide with a 4-pixel gap, so columns start at baseX and
     * baseX + 26, and rows likewise.
     */
    private void createEngineerButtonsIfNeeded() {
        if (this.minecraft == null || this.minecraft.player == null) return;

        net.minecraft.client.player.LocalPlayer player = this.minecraft.player;
        MercEntity merc0 = this.menu.getMerc(player);
        // Hides rather than discards, so buttons built for an earlier Engineer can be shown again.
        if (!(merc0 instanceof AbstractEngineerEntity)) {
            hideEngineerButtons();
            return;
        }

        if (!isMineNow()) {
            hideEngineerButtons();
            return;
        }

        int baseX = this.leftPos + 112;
        int baseY = this.topPos + 84;
        int gap = 4;

        // Ids 20-23 go to the server. The first three pass a state supplier that always returns
        // false, so they never draw as toggled.
        if (engBtnSentry == null) {
            engBtnSentry = new MercTexturedButton(
                    baseX,
                    baseY,
                    ENG_BTN_W, ENG_BTN_H,
                    b -> {
                        if (this.minecraft == null || this.minecraft.gameMode == null) return;
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 20);
                    },
                    MERC_ICONS,
                    TEX_W, TEX_H,
                    ENG_BTN_U, ENG_BTN_V,
                    ENG_BTN_W, ENG_BTN_H,
                    ENG_SENTRY_U, ENG_SENTRY_V,
                    ENG_ICON_W, ENG_ICON_H,
                    () -> false
            );

            engBtnSentry.setTooltip(Tooltip.create(Component.translatable("gui.tf2_mobs.eng_btn.sentry")));
            this.addRenderableWidget(engBtnSentry);
        } else {
            engBtnSentry.visible = true;
            engBtnSentry.active = true;
        }

        if (engBtnDisp == null) {
            engBtnDisp = new MercTexturedButton(
                    baseX + ENG_BTN_W + gap,
                    baseY,
                    ENG_BTN_W, ENG_BTN_H,
                    b -> {
                        if (this.minecraft == null || this.minecraft.gameMode == null) return;
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 21);
                    },
                    MERC_ICONS,
                    TEX_W, TEX_H,
                    ENG_BTN_U, ENG_BTN_V,
                    ENG_BTN_W, ENG_BTN_H,
                    ENG_DISP_U, ENG_DISP_V,
                    ENG_ICON_W, ENG_ICON_H,
                    () -> false
            );

            engBtnDisp.setTooltip(Tooltip.create(Component.translatable("gui.tf2_mobs.eng_btn.dispenser")));
            this.addRenderableWidget(engBtnDisp);
        } else {
            engBtnDisp.visible = true;
            engBtnDisp.active = true;
        }

        if (engBtnDestroy == null) {
            engBtnDestroy = new MercTexturedButton(
                    baseX,
                    baseY + ENG_BTN_H + gap,
                    ENG_BTN_W, ENG_BTN_H,
                    b -> {
                        if (this.minecraft == null || this.minecraft.gameMode == null) return;
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 22);
                    },
                    MERC_ICONS,
                    TEX_W, TEX_H,
                    ENG_BTN_U, ENG_BTN_V,
                    ENG_BTN_W, ENG_BTN_H,
                    ENG_DESTROY_U, ENG_DESTROY_V,
                    ENG_ICON_W, ENG_ICON_H,
                    () -> false
            );

            engBtnDestroy.setTooltip(Tooltip.create(Component.translatable("gui.tf2_mobs.eng_btn.destroy")));
            this.addRenderableWidget(engBtnDestroy);
        } else {
            engBtnDestroy.visible = true;
            engBtnDestroy.active = true;
        }

        if (engBtnNoAuto == null) {
            engBtnNoAuto = new MercTexturedButton(
                    baseX + ENG_BTN_W + gap,
                    baseY + ENG_BTN_H + gap,
                    ENG_BTN_W, ENG_BTN_H,
                    b -> {
                        if (this.minecraft == null || this.minecraft.gameMode == null) return;
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 23);
                    },
                    MERC_ICONS,
                    TEX_W, TEX_H,
                    ENG_BTN_U, ENG_BTN_V,
                    ENG_BTN_W, ENG_BTN_H,
                    ENG_NOAUTO_U, ENG_NOAUTO_V,
                    ENG_ICON_W, ENG_ICON_H,
                    () -> {
                        // Only this grid button reflects state, the Engineer's special toggle read
                        // live on each query.
                        if (this.minecraft == null || this.minecraft.player == null) return false;
                        MercEntity m = this.menu.getMerc(this.minecraft.player);
                        return m instanceof AbstractEngineerEntity e2 && e2.isSpecialToggleOn();
                    }
            );

            engBtnNoAuto.setTooltip(Tooltip.create(Component.translatable("gui.tf2_mobs.eng_btn.no_auto")));
            this.addRenderableWidget(engBtnNoAuto);
        } else {
            engBtnNoAuto.visible = true;
            engBtnNoAuto.active = true;
        }
    }

    /**
     * Clears both flags so a hidden button cannot be clicked or focused.
     */
    private void hideEngineerButtons() {
        if (engBtnSentry != null) { engBtnSentry.visible = false; engBtnSentry.active = false; }
        if (engBtnDisp != null) { engBtnDisp.visible = false; engBtnDisp.active = false; }
        if (engBtnDestroy != null) { engBtnDestroy.visible = false; engBtnDestroy.active = false; }
        if (engBtnNoAuto != null) { engBtnNoAuto.visible = false; engBtnNoAuto.active = false; }
    }

    /**
     * Shows the Scout storage button (id 11) only for an owned, hired Scout. It covers the 74x16
     * area at (99,60) where renderBg draws the chest.
     */
    private void createScoutStorageButtonIfNeeded() {
        if (this.minecraft == null || this.minecraft.player == null) return;

        net.minecraft.client.player.LocalPlayer player = this.minecraft.player;
        MercEntity merc0 = this.menu.getMerc(player);
        if (!(merc0 instanceof com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity)) {
            if (scoutStorageBtn != null) { scoutStorageBtn.visible = false; scoutStorageBtn.active = false; }
            return;
        }

        // Unlike the Engineer grid, this also needs the merc to be hired, matching the chest icon
        // in renderBg.
        if (!isMineNow() || !merc0.isHired()) {
            if (scoutStorageBtn != null) { scoutStorageBtn.visible = false; scoutStorageBtn.active = false; }
            return;
        }

        int x = this.leftPos + 99;
        int y = this.topPos + 60;
        int w = 74;
        int h = 16;

        if (scoutStorageBtn == null) {
            scoutStorageBtn = Button.builder(Component.empty(), b -> {
                if (this.minecraft == null || this.minecraft.gameMode == null) return;
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 11);
            }).bounds(x, y, w, h).build();

            scoutStorageBtn.setTooltip(Tooltip.create(Component.translatable("gui.tf2_mobs.scout_storage.open")));
            this.addRenderableWidget(scoutStorageBtn);
        } else {
            scoutStorageBtn.visible = true;
            scoutStorageBtn.active = true;
            // Position is reset on reuse so the button follows the current panel origin.
            scoutStorageBtn.setPosition(x, y);
        }
    }

    /**
     * Same pattern as the Scout button, for a Heavy carrying the sandvich secondary. It sends id
     * 12 from the same 74x16 area at (99,60).
     */
    private void createHeavyShareButtonIfNeeded() {
        if (this.minecraft == null || this.minecraft.player == null) return;

        net.minecraft.client.player.LocalPlayer player = this.minecraft.player;
        MercEntity merc0 = this.menu.getMerc(player);

        // Both conditions share one hide branch: a non-Heavy merc, or a Heavy without the
        // sandvich, hides the button.
        if (!(merc0 instanceof com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity heavy)
            || heavy.getSecondaryWeaponClient() != com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity.HeavySecondaryWeapon.SANDVICH) {

            if (heavyShareBtn != null) { heavyShareBtn.visible = false; heavyShareBtn.active = false; }
            return;
        }

        if (!isMineNow() || !merc0.isHired()) {
            if (heavyShareBtn != null) { heavyShareBtn.visible = false; heavyShareBtn.active = false; }
            return;
        }

        int x = this.leftPos + 99;
        int y = this.topPos + 60;
        int w = 74;
        int h = 16;

        if (heavyShareBtn == null) {
            heavyShareBtn = Button.builder(Component.empty(), b -> {
                if (this.minecraft == null || this.minecraft.gameMode == null) return;
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 12);
            }).bounds(x, y, w, h).build();

            heavyShareBtn.setTooltip(Tooltip.create(Component.translatable("gui.tf2_mobs.heavy_share_sandvich")));
            this.addRenderableWidget(heavyShareBtn);
        } else {
            heavyShareBtn.visible = true;
            heavyShareBtn.active = true;
            heavyShareBtn.setPosition(x, y);
        }
    }
}
