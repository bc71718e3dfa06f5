/*
 * Runs an in-game menu with five tabs: character stats, bag and equipment, skill trees, craft
 * recipes and a shop. It also runs a standalone shop, a scrolling map view and a system menu.
 * update() sends key input to an update* handler and render() sends drawing to a draw* method,
 * each chosen by the Game flags canAttack, canJump and canMove (render also checks forgeOpen and
 * Game.actionPending). Handlers and draw methods share fields such as tab, cursor, subTab,
 * selectedItem and the static menuState; draw methods also reset some of this state and rebuild
 * tooltips when needsRedraw is set. Popups go through UiKit.showScrollList with a numeric id, and
 * the answer returns through handleMenuAction, which reads pendingAction, pendingItem,
 * pendingCount, cost, successRate and equipIndex stored before the popup opened.
 */
import com.solravia.midp.lcdui.Graphics;
import java.util.Vector;

public final class ForgeMenu {

    /**
     * Starts with both map axes fixed; loadEquipmentData sets them per map. The margin is added
     * twice to each map content size and caps how far the map can scroll.
     */
    public ForgeMenu() {
        byte[] corners = {1, 3, 7, 9};
        canScrollX = false;
        canScrollY = false;
        margin = 10;
    }

    // =====================================================================
    //  Input handling
    // =====================================================================

    private void updateShop() {
        // Key input for the standalone shop. drawShopLayout calls this during rendering, not
        // update(), and only while priceVisible is set. While not active, the keys toggle tab
        // between 0 (buy) and 1 (sell), enter the grid or close the shop. While active, tab 0 goes
        // to updateBuy and tab 1 to updateSelectionState, which sees priceVisible and offers
        // selling instead of the item actions.
        if (!active) {
            if (Game.isKeyPressed(33024)) {
                active = true;
                needsRedraw = true;
                cursor = 0;
                subTab = -1;
                // The slider is given one column per six-slot bag row, so a bag of 36 slots gives
                // bagSize / 6 = 6 positions.
                showPanel(mainPanel, 1, 76, 1, GameSession.bagSize / 6);
            } else if (Game.isKeyPressed(4112)) {
                // Only two sub-tabs exist, so both horizontal keys flip tab with 1 - tab: 0
                // becomes 1 and 1 becomes 0.
                tab = 1 - tab;
            } else if (Game.isKeyPressed(8256)) {
                tab = 1 - tab;
            } else if (Game.isKeyPressed(262144)) {
                // subMenuActive is cleared only when the shop was opened on its own through
                // openShop.
                if (forgeOpen) {
                    Game.subMenuActive = false;
                }
                UiKit.reset();
                tab = 0;
                subCursor = 0;
                // Clearing priceVisible and forgeOpen together stops render() from drawing the
                // shop panel, and with it stops the calls to this handler.
                priceVisible = false;
                forgeOpen = false;
            }
        } else if (tab == 0) {
            updateBuy();
        } else {
            updateSelectionState();
        }
    }

    /**
     * Buy-side input for the shop grid, used by the standalone shop and by tab 4. It does nothing
     * while dialogOpen, so a money or discount popup keeps its keys. In menuState 10 it runs the
     * quantity dialog. Otherwise it moves the cursor over a grid six slots wide that wraps at row
     * ends and between the first and last rows, and the keys 131072 or 65568 pick the item under
     * the cursor.
     */
    private void updateBuy() {
        if (dialogOpen) {
            return;
        }
        // menuState 10 is the quantity dialog, drawn by drawOptionDialog in mode 10 from
        // drawPanelPart.
        if (menuState == 10) {
            if (Game.isKeyPressed(4112)) {
                quantity--;
                // The quantity never drops below 1, whatever the key repeat.
                if (quantity < 1) {
                    quantity = 1;
                }
            } else if (Game.isKeyPressed(8256)) {
                // shopItems entries are packed as type * 1000 + level, so 4007 is type 4, level 7.
                // Tower and advanced types can only be bought one at a time. Any other type can be
                // raised to 99.
                if (!Item.isTowerType(shopItems[selectedItem] / 1000)
                    && !Item.isAdvanced(shopItems[selectedItem] / 1000)) {
                    quantity++;
                    if (quantity > 99) {
                        quantity = 99;
                    }
                } else {
                    quantity = 1;
                }
            } else if (!Game.isKeyPressed(131072) && !Game.isKeyPressed(65568)) {
                if (Game.isKeyPressed(262144)) {
                    menuState = 0;
                    selectedItem = -1;
                    quantity = 1;
                } else if (Game.isKeyPressed(16388) || Game.isKeyPressed(33024)) {
                    // Both vertical keys flip confirmed. true selects the first option row and
                    // false the second, as drawOptionDialog shows with confirmed ? 0 : 1.
                    confirmed = !confirmed;
                }
            } else if (confirmed) {
                // Total cost is unit price times quantity; a unit price of 30 bought 4 times costs
                // 120 gold.
                int total = GameSession.packedStatScaled(shopItems[selectedItem]) * quantity;
                if (total > Game.player.gold) {
                    showNotEnoughMoney();
                } else {
                    // Gold is taken only after tryGiveItemSimple accepts the items. When it
                    // refuses, Game.texts[11] is shown and no gold is spent.
                    if (Game.player.tryGiveItemSimple(shopItems[selectedItem] / 1000, shopItems[selectedItem] % 1000, quantity)) {
                        // Free items skip spendGold, so a zero total never changes the purse.
                        if (total > 0) {
                            Game.player.spendGold(total);
                        }
                        Game.layoutMessageText("\u4ea4\u6613\u6210\u529f", 1, 0);
                    } else {
                        Game.layoutMessageText(Game.texts[11], 1, 0);
                    }
                    // Whether or not the purchase succeeded, the dialog closes and the grid is
                    // redrawn with a fresh tooltip.
                    quantity = 1;
                    selectedItem = -1;
                    menuState = 0;
                    UiKit.reset();
                    needsRedraw = true;
                }
            } else {
                // Committing with the second row selected cancels without buying.
                menuState = 0;
                selectedItem = -1;
                quantity = 1;
            }
        } else if (Game.isKeyPressed(4112)) {
            // At column 0 the cursor jumps to column 5 of the same row, so 12 becomes 17.
            // cursorArrived is set so the highlight snaps there instead of sliding across the row
            // in animateCursor.
            if (cursor % 6 == 0) {
                cursor += 5;
                cursorArrived = true;
            } else {
                cursor--;
                cursorArrived = false;
            }
            UiKit.reset();
            needsRedraw = true;
        } else if (Game.isKeyPressed(8256)) {
            // At column 5 the cursor wraps back to column 0 of the same row, so 17 becomes 12.
            if (cursor % 6 == 5) {
                cursor -= 5;
                cursorArrived = true;
            } else {
                cursor++;
                cursorArrived = false;
            }
            UiKit.reset();
            needsRedraw = true;
        } else if (Game.isKeyPressed(33024)) {
            // On the last bag row the cursor wraps to the first row by subtracting bagSize - 6.
            // With 36 slots, 33 becomes 3.
            if (cursor / 6 == GameSession.bagSize / 6 - 1) {
                cursor -= GameSession.bagSize - 6;
                cursorArrived = true;
            } else {
                cursor += 6;
                cursorArrived = false;
            }
            UiKit.reset();
            needsRedraw = true;
        } else if (Game.isKeyPressed(16388)) {
            // On the first row, selectingMode wraps the cursor to the last row. Without it the
            // cursor leaves the grid (cursor -1) and the shop drops back to tab selection.
            if (cursor / 6 == 0) {
                if (selectingMode) {
                    cursor += GameSession.bagSize - 6;
                } else {
                    cursor = -1;
                    active = false;
                }
                cursorArrived = true;
            } else {
                cursor -= 6;
                cursorArrived = false;
            }
            UiKit.reset();
            needsRedraw = true;
        } else if (!Game.isKeyPressed(131072) && !Game.isKeyPressed(65568)) {
            // Key 262144 leaves the grid without buying.
            if (Game.isKeyPressed(262144)) {
                active = false;
                cursor = -1;
                UiKit.reset();
                needsRedraw = true;
            }
        } else if (cursor < itemCount && cursor > -1) {
            // The discount card is not bought with money. It opens dialog 12, whose answer goes to
            // PurchaseFlow.startDiscount.
            if (shopItems[cursor] == Item.discountCard) {
                // selectedItem remembers the card so the discount flow still knows which slot was
                // picked after the dialog closes.
                selectedItem = cursor;
                showDiscountDialog();
            } else {
                // Opens the quantity dialog at 1 with the first row preselected. unitPrice is
                // cached for drawOptionDialog, which shows the running total from it.
                menuState = 10;
                selectedItem = cursor;
                quantity = 1;
                unitPrice = GameSession.packedStatScaled(shopItems[selectedItem]);
                confirmed = true;
            }
        }
    }

    /**
     * Input for the tabbed menu while Game.canAttack is set. While not active, horizontal keys
     * cycle tab through 0 to 4 with wrap, 33024 enters the tab and 262144 closes the menu. The
     * block after the key handling prepares the current tab on every call, whether or not a key
     * was pressed. While active, the tab's own handler takes the input.
     */
    private void updateTabs() {
        if (!active) {
            if (Game.isKeyPressed(4112)) {
                cursor = -1;
                tab--;
                if (tab < 0) {
                    tab = 4;
                }
            } else if (Game.isKeyPressed(8256)) {
                cursor = -1;
                tab++;
                if (tab > 4) {
                    tab = 0;
                }
            } else if (Game.isKeyPressed(33024)) {
                // Tab 0 only shows stats and is never made active.
                if (tab != 0 && (tab != 7 || Game.player.extraSlots > 0)) {
                    active = true;
                    cursor = 0;
                }
                // The skill tab starts on tree 0 at node 1, because node 0 of both trees is -1 in
                // skillTable.
                if (tab == 2) {
                    subTab = 0;
                    cursor = 1;
                    needsRedraw = true;
                } else if (tab == 4) {
                    cursor = 0;
                    subTab = -1;
                }
            } else if (Game.isKeyPressed(262144)) {
                // Clearing canAttack makes update() and render() stop dispatching to this menu.
                Game.canAttack = false;
                Game.subMenuActive = false;
                tab = 0;
                UiKit.reset();
                System.gc();
            }
            // This runs every frame while not active. On tab 3, for example, computeCraftCosts
            // recounts the craftable amounts each frame.
            if (tab == 1) {
                needsRedraw = true;
                // The bag tab opens on the equipment row (cursor -1, subTab -2) with the first
                // equipment slot selected.
                equipCursor = 0;
                cursor = -1;
                subTab = -2;
                showPanel(mainPanel, 1, 76, 1, GameSession.bagSize / 6);
                showPanel(subPanel, 1, 76, 1, 9);
            } else if (tab == 2) {
                showPanel(mainPanel, 1, 42, 1, 1);
            } else if (tab == 7) {
                needsRedraw = true;
                showPanel(mainPanel, 1, 72, 4, 10);
            } else if (tab == 3) {
                UiKit.reset();
                needsRedraw = true;
                subTab = 0;
                // Item.slotStates must be filled before drawSkillList and drawOverlay read the
                // craftable counts.
                computeCraftCosts();
                showPanel(mainPanel, 1, 140, 6, Item.unitIds[0].length);
            } else if (tab == 4) {
                // The shop tab reloads shopItems for the current Game.shopIndex, so a change of
                // shop takes effect when the tab is shown.
                loadShopItems(Game.shopIndex);
                showPanel(mainPanel, 1, 76, 1, GameSession.bagSize / 6);
                needsRedraw = true;
            }
        } else {
            // Tab 0 is never active, and tab 5 is reached only from the system menu, whose handler
            // is updateMenuState.
            switch (tab) {
                case 1:
                    updateSelectionState();
                    break;
                case 2:
                    updateSkills();
                    break;
                case 3:
                    updateCrafting();
                    break;
                case 4:
                    updateBuy();
                    break;
                case 5:
                    updateMenuState();
                    break;
                default:
                    break;
            }
        }
    }

    // Moves the cursor frame towards the target in steps of 5 pixels.
    private void animateCursor(int targetX, int targetY) {
        // With cursorArrived set (after a wrap jump), the frame snaps to the target. Otherwise
        // each axis moves up to 5 pixels per call and snaps once within 5. From x 101 toward 120
        // the frame goes 106, 111, 116, then 120, because 116 is already within 5 of the target.
        if (cursorArrived) {
            this.cursorX = targetX;
            this.cursorY = targetY;
        } else {
            if (this.cursorX < targetX - 5) {
                this.cursorX += 5;
            } else if (this.cursorX > targetX + 5) {
                this.cursorX -= 5;
            } else {
                this.cursorX = targetX;
            }
            if (this.cursorY < targetY - 5) {
                this.cursorY += 5;
            } else if (this.cursorY > targetY + 5) {
                this.cursorY -= 5;
            } else {
                this.cursorY = targetY;
            }
            // Reaching the target also switches drawHighlightBox to its alternate corner style.
            if (this.cursorX == targetX && this.cursorY == targetY) {
                cursorArrived = true;
            }
        }
    }

    /**
     * Removes every material of recipe (type, level). getBonusCount gives the number of materials,
     * getBonusValue the packed id of material i, and getBonusExtra the amount needed. craftWeapon
     * calls this only after checking that all amounts are owned. It uses the player field cached
     * by bindResources.
     */
    private void consumeMaterials(int type, int level) {
        short matCount = Item.getBonusCount(type, level);
        for (int i = 0; i < matCount; i++) {
            int matId = Item.getBonusValue(type, level, i);
            short amount = Item.getBonusExtra(type, level, i);
            player.consumeItems(matId / 1000, matId % 1000, amount);
        }
    }

    /**
     * Map-view input while Game.canJump is set. Arrow keys shift the map one pixel at a time, and
     * only on an axis that loadEquipmentData marked as scrollable. Keys 262144 or 1 leave the map.
     */
    private void updateScroll() {
        if (!Game.isKeyPressed(262144) && !Game.isKeyPressed(1)) {
            if (Game.isKeyPressed(16388)) {
                // scrollY may rise to margin and fall to panelHeight - contentHeight + margin. A
                // 5-row map is 5 * 26 - 2 + 20 = 148 pixels high, which gives a range of -21 to 10
                // in a 117-pixel panel.
                if (canScrollY && scrollY < margin) {
                    scrollY++;
                }
            } else if (Game.isKeyPressed(33024)) {
                if (canScrollY && scrollY > panelHeight - contentHeight + margin) {
                    scrollY--;
                }
            } else if (Game.isKeyPressed(4112)) {
                if (canScrollX && scrollX < margin) {
                    scrollX++;
                }
            } else if (Game.isKeyPressed(8256) && canScrollX && scrollX > panelWidth - contentWidth + margin) {
                scrollX--;
            }
        } else if (Game.canMove) {
            Game.bossSpawned = true;
            Game.canJump = false;
        } else {
            renderer.toggleSubMenu();
        }
    }

    /**
     * Applies skill levels that were paid for. With confirmed set, each pendingCosts entry is
     * added to skillLevels[i] and zeroed. Otherwise commitEnhanceCosts moves the entries into
     * skillPoints. updateSkills calls this right after incrementing one entry with confirmed true,
     * so the bought skill rises by exactly one level.
     */
    private void learnPendingSkills() {
        if (confirmed) {
            for (int i = 0; i < pendingCosts.length; i++) {
                Game.player.skillLevels[i] += pendingCosts[i];
            }
            for (int i = 0; i < pendingCosts.length; i++) {
                pendingCosts[i] = 0;
            }
        } else {
            commitEnhanceCosts();
        }
    }

    // =====================================================================
    //  Rendering helpers
    // =====================================================================

    private void drawSlotGrid(Graphics g, int cx, int cy) {
        // The grid origin is stored one pixel up and left, so the 20-pixel corner marks that
        // drawCursorHighlight draws for a picked item frame the 18-pixel cell.
        gridX = cx - 1;
        gridY = cy - 1;
        TileLayer.setClipRect(g, cx, cy, 132, 75);
        // Four rows of six bevelled cells at a 19-pixel pitch form the visible page.
        // drawInventoryPage then fills them from the scrolled start index.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 6; col++) {
                uiKit.drawBevel(g, cx + col * 19, cy + row * 19, 18, 18);
            }
        }
        drawInventoryPage(g, cx + 1, cy + 1);
    }

    /**
     * Draws the icon of equipment slot invIdx. The item's price field is passed to drawIconStrip
     * as the image index and its typeId as the strip. The null check uses the cached player; the
     * draw reads Game.player, which bindResources copies into player.
     */
    private void drawItemIcon(Graphics g, int ix, int iy, int invIdx) {
        if (player.equipAt(invIdx) != null) {
            renderer.drawIconStrip(g, Game.player.equipAt(invIdx).price, ix,
                       iy, Game.player.equipAt(invIdx).typeId);
        }
    }

    /**
     * Draws a filled, outlined box, then clips to its inner area so the panel graphic from
     * UiKit.drawPanel, drawn 18 pixels left and 8 up, is cut off at the box edge.
     */
    private void drawBox(Graphics g, int x, int y, int w, int h) {
        TileLayer.setClipRect(g, x, y, w, h);
        g.setColor(10660024);
        g.fillRect(x, y, w, h);
        g.setColor(1654360);
        g.drawRect(x, y, w - 1, h - 1);
        TileLayer.setClipRect(g, x + 1, y + 1, w - 2, h - 2);
        UiKit.drawPanel(g, x - 18, y - 8, 20);
    }

    // =====================================================================
    //  Slot / panel drawing
    // =====================================================================

    private static void drawFrame(Graphics g, int x, int y, int w, int h, int fill) {
        // Draws one 25-pixel row frame for drawSkillList: a top bar inset 3 pixels, an outer and
        // an inner outline, the fill colour, then 1-pixel accents along the top and bottom edges.
        // The insets give the corners a stepped look.
        int x2 = x + 3;  // left inset
        int y2 = y + 2;  // top inset

        // --- outer outline ---
        g.setColor(1654360);
        g.drawRect(x2, y, w - 6 - 1, 2);
        g.drawRect(x, y2, w - 1, h - 2 - 1);

        g.setColor(6664396);
        g.drawRect(x + 1, y2 + 1, w - 3, h - 5);

        // --- inner fill ---
        g.setColor(fill);
        g.fillRect(x + 2, y2 + 1, w - 4, h - 4);

        // --- small pixel accents ---
        g.fillRect    (x2, y2, w - 6, 1);
        g.setColor(12380656);
        g.fillRect (x2 + 1, y2 - 1, w - 8, 1);
        g.fillRect    (x2, y2, 1, 1);    // left dot
        g.fillRect    (x2 + w - 7, y2, 1, 1);   // right dot
        g.fillRect    (x2 - 2, y2 + 1, 2, 1);   // left nub
        g.fillRect    (x2 - 2 + w - 4, y2 + 1, 2, 1);  // right nub
        g.fillRect    (x + 1, y + h - 2, w - 2, 1);   // bottom line
    }

    /**
     * Draws a four-pixel connector band for drawSkillGrid. With borderOnly true it draws vertical
     * columns: dark edges at x and x + w - 1, and three face columns at x + 1 to x + 3, over
     * height h. With borderOnly false it draws the same four colours as horizontal rows over width
     * w, with the second dark edge at y + h - 1.
     */
    private static void drawBevel(Graphics g, int x, int y, int w, int h, boolean borderOnly) {

        if(borderOnly) {
            // vertical strips
            g.setColor(65536);
            g.fillRect    (x,         y, 1, h);
            g.fillRect    (x + w - 1, y, 1, h);

            // outer face
            g.setColor(12698027);
            g.fillRect    (x + 1, y, 1, h);

        // inner face
        g.setColor(6903892);
            g.fillRect    (x + 2, y, 1, h);

        // highlight
        g.setColor(9011567);
            g.fillRect    (x + 3, y, 1, h);
        }else {
            // horizontal strips
            g.setColor(65536);
            g.fillRect    (x, y,         w, 1);
            g.fillRect    (x, y + h - 1, w, 1);

            // outer face
            g.setColor(12698027);
            g.fillRect    (x,y +  1,  w, 1);

            // inner shadow
            g.setColor(6903892);
            g.fillRect    (x, y + 2,  w, 1);

            // highlight
            g.setColor(9011567);
            g.fillRect    (x, y + 3,  w, 1);
        }
    }

    // =====================================================================
    //  Dialogs
    // =====================================================================

    private void drawOptionDialog(Graphics g, int mode, int amount,
                                  int[] options, int selected) {
        // Draws the quantity dialog for selling (mode 9) and buying (mode 10): a title from
        // Game.texts, a total price line, a quantity row with arrows, then option rows. Width is
        // (title length + 2) * glyphWidth + 40, and height is (fontHeight + 3) * (options + 3) - 3
        // + 20. With 2 options and a 12-pixel font the height is 15 * 5 - 3 + 20 = 92.
        String title;
        if (mode == 9) {
            title = Game.texts[8];
        } else {
            title = Game.texts[7];
        }
        int titleLen = title.length() + 2;
        int itemH = GfxUtil.fontHeight;
        int dialogW = titleLen * Game.glyphWidth + 40;
        int dialogH = (itemH + 3) * (options.length + 3) - 3 + 20;
        // Shift binds looser than minus, so this is (320 - dialogW) / 2, which centres the dialog
        // on the 320 x 240 screen. A 112-pixel dialog starts at x 104.
        int dialogX = 320 - dialogW >> 1;
        int dialogY = 240 - dialogH >> 1;
        // The total comes from the static unitPrice set when the dialog opened, times the amount
        // currently chosen.
        int total = unitPrice * amount;

        // background
        uiKit.drawStyledFrame(g, 2, dialogX, dialogY, dialogW, dialogH, 4553113);
        g.setClip(0, 0, 320, 240);
        GfxUtil.drawAlignedText(g, title, 16777215, 16777215,
                       dialogX + 5, dialogY + 10, dialogW - 10, itemH, 0, 3);
        TileLayer.resetClip(g);

        // total price line
        String totalLine = new StringBuffer().append("\u603b\u4ef7\uff1a").append(total).toString();
        // The total turns red (16711680) when it exceeds the player's gold, and stays white
        // otherwise.
        GfxUtil.drawAlignedText(g, totalLine, Game.player.gold >= total ? 16777215 : 16711680,
                       16777215, dialogX + 10, dialogY + 10 + (itemH + 3) * 1,
                       dialogW - 40, itemH, 0, 6);

        // quantity row with increment/decrement arrows
        int countY = dialogY + 10 + (itemH + 3) * 2;
        GfxUtil.drawAlignedText(g, "\u6570\u91cf\uff1a", 16777215, 16777215,
                       dialogX + 10, countY,
                       dialogW - 20, itemH, 0, 6);
        String qtyStr = new StringBuffer().append("").append(amount).toString();
        GfxUtil.drawAlignedText(g, qtyStr, 16777215, 16777215,
                       dialogX + 46, countY,
                       dialogW - 46 - 10, itemH, 0, 3);
        boolean canDecrement;
        boolean canIncrement = true;
        // blinkAnim is true on one frame in six, nudging each arrow one pixel outward.
        boolean blinkAnim = (Game.frameCount % 6 == 0);
        // The arrow rules mirror the key handlers. When buying, tower and advanced items show no
        // arrows and other items range from 1 to 99. When selling, the cap is the stack's health
        // field, which this class uses as the stack count.
        if (mode == 10) {
            if (Item.isTowerType(shopItems[selectedItem] / 1000)
                    || Item.isAdvanced(shopItems[selectedItem] / 1000)) {
                canDecrement = false;
                canIncrement = false;
            } else {
                if (amount >= 99) {
                    canIncrement = false;
                }
                canDecrement = amount >= 2;
            }
        } else {
            if (amount >= Game.player.bagItemAt(targetIndex).health) {
                canIncrement = false;
            }
            canDecrement = amount >= 2;
        }
        // Both arrows are centred on the quantity field: ax is its midpoint, and the buttons sit
        // 15 pixels to either side.
        int ax = dialogX + 46 + (dialogW - 46 - 10 >> 1);
        if (canDecrement) {
            uiKit.drawButton(g, (blinkAnim ? -1 : 0) + ax - 15,
                           countY + 3, false, true, true);
        }
        if (canIncrement) {
            uiKit.drawButton(g, (blinkAnim ? 1 : 0) + ax + 15,
                           countY + 3, false, false, true);
        }
        TileLayer.resetClip(g);

        // option rows
        for (int i = 0; i < options.length; i++) {
            int rowY = dialogY + 10 + (itemH + 3) * (i + 3);
            // The selected row gets a filled bar and two nested outlines; other rows show only
            // their label.
            if (selected == i) {
                g.setColor(253312600);
                g.fillRect(dialogX + 10, rowY - 2,
                                 dialogW - 20, itemH + 4);
                g.setColor(0);
                g.drawRect(dialogX + 10, rowY - 2,
                                 dialogW - 21, itemH + 3);
                g.setColor(16777215);
                g.drawRect(dialogX + 11, rowY - 1,
                                 dialogW - 23, itemH + 1);
            }
            GfxUtil.drawAlignedText(g, Game.texts[options[i]], 16777215,
                           16777215, dialogX + 5, rowY,
                           dialogW - 10, itemH, 0, 3);
        }
    }

    /**
     * Draws a centred prompt with option rows below it. Width is text length * glyphWidth + 40,
     * and height is (fontHeight + 5) * (options + 1) - 5 + 20, so two options with a 12-pixel font
     * give 66. A textColor of -1 means white.
     */
    private void drawTextDialog(Graphics g, String text, int[] options,
                                int selected, int textColor) {
        int charCount = text.length();
        int itemH = GfxUtil.fontHeight;
        int dialogW = charCount * Game.glyphWidth + 40;
        int dialogH = (itemH + 5) * (options.length + 1) - 5 + 20;
        int dialogX = 320 - dialogW >> 1;
        int dialogY = 240 - dialogH >> 1;

        // background
        uiKit.drawStyledFrame(g, 2, dialogX, dialogY, dialogW, dialogH, 4553113);
        g.setClip(0, 0, 320, 240);
        GfxUtil.drawAlignedText(g, text, textColor == -1 ? 16777215 : textColor,
                       16777215, dialogX + 5, dialogY + 10,
                       dialogW - 10, itemH, 0, 3);

        // option rows
        for (int i = 0; i < options.length; i++) {
            int rowY = dialogY + 10 + (itemH + 5) * (i + 1);
            if (selected == i) {
                g.setColor(253312600);
                g.fillRect(dialogX + 10, rowY - 2,
                                 dialogW - 20, itemH + 4);
                g.setColor(0);
                g.drawRect(dialogX + 10, rowY - 2,
                                 dialogW - 21, itemH + 3);
                g.setColor(16777215);
                g.drawRect(dialogX + 11, rowY - 1,
                                 dialogW - 23, itemH + 1);
            }
            GfxUtil.drawAlignedText(g, Game.texts[options[i]], 16777215,
                           16777215, dialogX + 5, rowY,
                           dialogW - 10, itemH, 0, 3);
        }
    }

    // =====================================================================
    //  UI flow / state helpers
    // =====================================================================

    private static void showPanel(Slider panel, int itemCount,
                                  int totalHeight, int visibleItems,
                                  int columns) {
        panel.configure(itemCount, totalHeight, visibleItems, columns);
    }

    /**
     * Chooses the popup rows for a type-0 item. Preset 11 offers only the rows leading to states 3
     * and 0; preset 1 also offers states 11 and 7, which consume the item and open the shortcut
     * slot picker.
     */
    private void openEquipmentAction(Item item) {
        if (Item.isBonusSlot(item.typeId, item.level)) {
            applySkillPreset(11);
        } else {
            applySkillPreset(1);
        }
    }

    // =====================================================================
    //  Item tooltip
    // =====================================================================

    private static void drawItemTooltip(Item item, int x, int y,
                                        int w, int h) {

        // Builds the markup tooltip for an owned Item and hands it to UiKit.showInfoBox. The
        // backquote codes (`sH, `sR, `c plus a hex colour, `d) are markup that UiKit reads. Types
        // 0 and 4 show a description or hint. Every other type lists the unit price in sell mode,
        // each effect with its enhancement bonus, and the socket.
        new String();
        String text;

        // --- title ---
        if (item.timer > 0) {
            // Enhanced items (timer > 0) get a prefix before the name and "(+n)" after it. The
            // backquote codes are markup read by UiKit.showInfoBox.
            text = new StringBuffer().append("`sH").append(Item.getCodeFor(item.timer))
                   .append(item.name).append(" (+").append(item.timer).append(")")
                   .append("`d").toString();
        } else {
            text = new StringBuffer().append("`sH").append(item.name)
                   .append("`d").toString();
        }

        String body;

        // --- type 0 ---
        if (item.typeId == 0) {
            // A category above -1 swaps the description for Item.getHint. Type-0 items above level
            // 4 also show their phase followed by a suffix.
            if (item.category > -1) {
                String partial = (item.level > 4)
                    ? new StringBuffer().append(text).append("\n").append(item.phase)
                      .append("\u7ea7").toString()
                    : new StringBuffer().append(text).append("\n").toString();
                body = new StringBuffer().append(partial)
                       .append(Item.getHint(item.category)).toString();
            } else {
                body = new StringBuffer().append(text).append("\n")
                       .append(item.description).toString();
            }

        // --- type 4 ---
        } else if (item.typeId == 4) {
            if (item.category > -1) {
                String partial = new StringBuffer().append(text).append("\n")
                                 .append(item.description).toString();
                body = new StringBuffer().append(partial)
                       .append("\n`cff0000").append(Item.getHint(item.category)).toString();
            } else {
                body = new StringBuffer().append(text).append("\n")
                       .append(item.description).toString();
            }

        // --- default branch ---
        } else {
            // The unit price appears only while the shop is in sell mode.
            if (priceVisible) {
                text = new StringBuffer().append(text)
                       .append("\n\u5355\u4ef7:").append(GameSession.valueLevel(item)).append("`d").toString();
            }
            int effectCount = item.getEffectTotal();
            // Each effect line shows the name, right-aligned "+value" and, for enhanced items,
            // "(+bonus)" from Item.computeBonus. formatValue adds a percent sign for percentage
            // effects.
            for (int i = 0; i < effectCount; i++) {
                String line = new StringBuffer().append(text).append("\n")
                       .append(getEffectName(item.getEffectKey(i))).toString();
                String valueLine = new StringBuffer().append(line).append("`sR+")
                       .append(formatValue(item.getEffectKey(i), item.getEffectAmount(i))).toString();
                if (item.timer > 0) {
                    valueLine = new StringBuffer().append(valueLine).append("(+")
                           .append(Item.computeBonus(item.getEffectKey(i), item.typeId,
                                                item.phase, item.timer)).append(")").toString();
                }
                text = new StringBuffer().append(valueLine).append("`d").toString();
            }
            String gemLine = new StringBuffer().append(text).append("\n\u51f9\u69fd\uff1a").toString();
            // The speed field holds the packed id of the socketed gem, or -1 when the socket is
            // empty. 4003 splits into gem type 4, level 3 for the description lookup.
            short socketVal = item.speed;
            if (socketVal == -1) {
                body = new StringBuffer().append(gemLine).append("\u7a7a").toString();
            } else {
                gemLine = new StringBuffer().append(gemLine).append("`c9922de")
                          .append(Item.getNameById(socketVal)).toString();
                int gemType = socketVal / 1000;
                int gemLevel = socketVal % 1000;
                body = new StringBuffer().append(gemLine).append("\n")
                       .append(Item.getDescription(gemType, gemLevel)).toString();
            }
        }

        UiKit.showInfoBox(null, body, x, y, w,
                       h, 0, false);
    }

    /**
     * Scrolls the list down just enough to keep the cursor on screen. With 7 visible rows and
     * offset 0, cursor 7 makes the offset 1.
     */
    private void clampScrollDown(int cursor) {
        if (cursor - scrollOffset > visibleRows() - 1) {
            scrollOffset = cursor - (visibleRows() - 1);
        }
    }

    private void clampScrollUp(int cursor) {
        // Scrolls up so the cursor becomes the top row. A cursor of -1 leaves the offset alone,
        // because the list header is not a row.
        if (cursor >= 0 && cursor < scrollOffset) {
            scrollOffset = cursor;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Breaks down one unit of a bag stack. The stack's health field is decreased by one and the
     * slot is removed when it reaches 0. The player then gains the item's valueLevel in gold and a
     * message reports the amount. menuState 19 calls this after the prompt is confirmed.
     */
    private void sellItem(int itemIdx) {
        Item item = Game.player.bagItemAt(itemIdx);
        int durability = item.health - 1;
        item.setHealth(durability);
        if (durability < 1) {
            Game.player.removeItem(itemIdx);
        }
        int price = GameSession.valueLevel(item);
        Game.player.addGold(price);
        String text = new StringBuffer().append("\u5206\u89e3\u83b7\u5f97:").append(price)
                      .append("\u4e24").toString();
        Game.layoutMessageText(text, 1, 80);
    }

    /**
     * Opens the enhancement stone list for the hovered item. Items already above +9 get a message
     * instead. Each stone's success rate is enhanceRate * 10 minus the item level * 10, floored at
     * 0, and forced to 100 when enhanceRate is 100. enhanceRate 8 on a +3 item gives 50%. The list
     * uses dialog id 1, whose answer indexes enhanceIds and successRates at the same position.
     */
    private void openEnhanceMenu() {
        equipIndex = hoverIndex;
        short itemLevel = Game.player.itemAt(equipIndex).timer;
        if (itemLevel > 9) {
            Game.layoutMessageText("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
            resetAfterAction();
        } else {
            String[] options = new String[gemNames.length];
            // The names are copied so that appending rate text changes the copy, not gemNames.
            System.arraycopy(gemNames, 0, options, 0, options.length);
            successRates = new int[options.length];
            for (int i = 0; i < options.length; i++) {
                successRates[i] = (Item.enhanceRate(enhanceIds[i]) * 10)
                                        - itemLevel * 10;
                if (Item.enhanceRate(enhanceIds[i]) == 100) {
                    successRates[i] = 100;
                }
                if (successRates[i] < 0) {
                    successRates[i] = 0;
                }
                options[i] = new StringBuffer().append(options[i]).append("(\u6210\u529f\u7387")
                             .append(successRates[i]).append("%)").toString();
            }
            UiKit.showScrollList("`sH\u8bf7\u9009\u62e9\u5f3a\u5316\u77f3`d",
                           options, 156, 1, false);
            Game.clearCounters();
        }
    }

    private void openEmbedMenu() {
        // The gem list uses dialog id 2, and handleMenuAction maps its answer through inlayIds,
        // which follows the order of gemEffects. equipIndex keeps the hovered item as the inlay
        // target.
        equipIndex = hoverIndex;
        // While inlayLevel is 0, dialog 11 offers PurchaseFlow.startGemOffer instead of the gem list.
        if (Game.flagB > 0) {
            UiKit.showScrollList("`sH\u8bf7\u9009\u62e9\u9576\u5d4c\u77f3`d",
                           gemEffects, 156, 2, false);
        } else {
            UiKit.showScrollList("`sH\u672a\u5f00\u542f\u9576\u5d4c\u529f\u80fd\n`sH\u662f\u5426\u73b0\u5728\u5f00\u542f?",
                           yesNo, 156, 11, false);
        }
        Game.clearCounters();
    }

    /**
     * Used when a stone picked in the bag (states 27 and 28) needs a target. It lists the names of
     * equipment slots 0 to 2 that hold an item and records which slot each entry stands for. With
     * slot 0 empty and slots 1 and 2 filled, the options are those two names and slotIndices
     * starts 1, 2. The chosen entry comes back as dialog 13 (inlay) or 14 (enhance).
     */
    private void openSelectMenu() {
        // selectPanelOpen makes updateSelectionState ignore keys while the list is up;
        // resetAfterAction clears it.
        selectPanelOpen = true;
        Vector slotNames = new Vector();
        slotIndices = new byte[3];
        byte index = 0;
        Item slot1 = player.equipAt(0);
        if (slot1 != null) {
            slotNames.addElement(slot1.name);
            slotIndices[index] = 0;
            index = (byte) (index + 1);
        }
        Item slot2 = player.equipAt(1);
        if (slot2 != null) {
            slotNames.addElement(slot2.name);
            slotIndices[index] = 1;
            index = (byte) (index + 1);
        }
        Item slot3 = player.equipAt(2);
        if (slot3 != null) {
            slotNames.addElement(slot3.name);
            slotIndices[index] = 2;
        }
        String[] options = new String[slotNames.size()];
        for (int i = 0; i < slotNames.size(); i++) {
            options[i] = (String) slotNames.elementAt(i);
        }
        slotNames.removeAllElements();
        // pendingItem becomes the packed id of the stone in the picked bag slot, the material that
        // applyEnhanceResult or applyEmbedResult later uses.
        pendingItem = Game.player.bagItemAt(selectedItem).typeId * 1000
                            + Game.player.bagItemAt(selectedItem).level;
        if (menuState == 28) {
            if (Game.flagB > 0) {
                UiKit.showScrollList("`sH\u8bf7\u9009\u62e9\u8981\u9576\u5d4c\u7684\u88c5\u5907`d",
                               options, 156, 13, false);
            } else {
                UiKit.showScrollList("`sH\u672a\u5f00\u542f\u9576\u5d4c\u529f\u80fd\n`sH\u662f\u5426\u73b0\u5728\u5f00\u542f?",
                               yesNo, 156, 11, false);
            }
        } else if (menuState == 27) {
            UiKit.showScrollList("`sH\u8bf7\u9009\u62e9\u8981\u5f3a\u5316\u7684\u88c5\u5907`d",
                           options, 156, 14, false);
        }
        Game.clearCounters();
    }

    private void handleResultDialog() {
        // Clearing the flag first means the draw loop, which calls this while it is set, runs it
        // only once. Each pendingAction resumes its own flow: 1 enhance preview, 2 inlay preview,
        // 8 craft, 17 equip prompt.
        showResultPending = false;
        if (pendingAction == 1) {
            showEnhancePreview();
        } else if (pendingAction == 2) {
            showInlayPreview();
        } else if (pendingAction == 8) {
            craftWeapon(selectedIndex);
        } else if (pendingAction == 17) {
            String text = "`sH\u8d2d\u4e70\u6210\u529f\n`sH\u73b0\u5728\u88c5\u5907?";
            UiKit.showScrollList(text, yesNo, 156, 17, false);
        }
    }

    private void showInlayPreview() {
        // Builds the yes/no confirmation for socketing pendingItem into the item at equipIndex. It
        // shows the title, every effect at base plus current enhancement bonus, and the socket
        // line. With showPreview set it adds a heading, the gem description and a line naming the
        // stone consumed. The dialog id is 3, and its yes answer reaches applyEmbedResult through
        // handleResult.
        Item item = Game.player.itemAt(equipIndex);
        String prefix = new String();
        String text;
        if (item.timer > 0) {
            text = new StringBuffer().append(prefix).append("`sH").append(Item.getCodeFor(item.timer))
                   .append(item.name).append(" (+").append(item.timer).append(")").append("`d").toString();
        } else {
            text = new StringBuffer().append(prefix).append("`sH").append(item.name).append("`d").toString();
        }
        String body = showPreview
                ? new StringBuffer().append(text).append("\n`sH<\u9576\u5d4c\u540e\u7684\u6548\u679c>`d").toString() : text;
        int effectCount = item.getEffectTotal();
        for (int i = 0; i < effectCount; i++) {
            int baseValue = item.getEffectAmount(i);
            int bonus = Item.computeBonus(item.getEffectKey(i), item.typeId, item.phase, item.timer);
            String line = new StringBuffer().append(body).append("\n").append("`c000000")
                   .append(getEffectName(item.getEffectKey(i))).append(":").toString();
            String valueLine = new StringBuffer().append(line).append(formatValue(item.getEffectKey(i), baseValue + bonus)).toString();
            body = new StringBuffer().append(valueLine).append("`d").append("`c000000").toString();
        }
        String socketLine = new StringBuffer().append(body).append("\n\u51f9\u69fd:").toString();
        // The socket line shows pendingItem, the gem about to go in, not the gem now in
        // item.speed, so it previews the result.
        int gemId = pendingItem;
        String gemText;
        if (gemId == -1) {
            gemText = new StringBuffer().append(socketLine).append("\u7a7a").toString();
        } else {
            gemText = new StringBuffer().append(socketLine).append("`cff0000(").append(Item.getNameById(gemId)).append(")").toString();
            int gemType = gemId / 1000;
            int gemLevel = gemId % 1000;
            if (showPreview) {
                gemText = new StringBuffer().append(gemText).append(Item.getDescription(gemType, gemLevel)).append("`d").toString();
            }
        }
        String costText = showPreview
                ? new StringBuffer().append(gemText).append("\n\u6d88\u8017:`c9400f2").append(Item.getNameById(pendingItem))
                  .append("x 1`d").toString() : gemText;
        UiKit.showScrollList(new StringBuffer().append(costText).append("\n`sH\u662f\u5426\u9576\u5d4c?").toString(),
                yesNo, 176, 3, false);
    }

    private void showEnhancePreview() {
        // Builds the yes/no confirmation for enhancing the item at equipIndex. Each effect shows
        // its value now and after one more level, computed with Item.computeBonus at timer and at
        // timer + 1. A base of 10 with bonuses 4 and 6 reads "14 -> 16". The socket line shows the
        // current gem, followed by the stored successRate. The dialog id is 3.
        Item item = Game.player.itemAt(equipIndex);
        String prefix = new String();
        String text;
        if (item.timer > 0) {
            text = new StringBuffer().append(prefix).append("`sH").append(Item.getCodeFor(item.timer))
                   .append(item.name).append(" (+").append(item.timer).append(")").append("`d").toString();
        } else {
            text = new StringBuffer().append(prefix).append("`sH").append(item.name).append("`d").toString();
        }
        String body = showPreview
                ? new StringBuffer().append(text).append("\n`sH<\u5f3a\u5316\u540e\u7684\u6548\u679c>`d").toString() : text;
        int effectCount = item.getEffectTotal();
        for (int i = 0; i < effectCount; i++) {
            int baseValue = item.getEffectAmount(i);
            int bonus = Item.computeBonus(item.getEffectKey(i), item.typeId, item.phase, item.timer);
            int nextBonus = Item.computeBonus(item.getEffectKey(i), item.typeId, item.phase, item.timer + 1);
            // The next value is red only when the extra level changes that effect's bonus.
            String color = bonus == nextBonus ? "`c000000" : "`cff0000";
            String line = new StringBuffer().append(body).append("\n").append("`c000000")
                   .append(getEffectName(item.getEffectKey(i))).append(":").toString();
            String current = new StringBuffer().append(line).append(formatValue(item.getEffectKey(i), bonus + baseValue)).toString();
            String arrow = new StringBuffer().append(current).append(" -> ").toString();
            String next = new StringBuffer().append(arrow).append(color).append("`sR")
                   .append(formatValue(item.getEffectKey(i), baseValue + nextBonus)).toString();
            body = new StringBuffer().append(next).append("`d").append("`c000000").toString();
        }
        String socketLine = new StringBuffer().append(body).append("\n\u51f9\u69fd:").toString();
        short socketVal = item.speed;
        String gemText;
        if (socketVal == -1) {
            gemText = new StringBuffer().append(socketLine).append("\u7a7a").toString();
        } else {
            gemText = new StringBuffer().append(socketLine).append("`cff0000(").append(Item.getNameById(socketVal)).append(")").toString();
            int gemType = socketVal / 1000;
            int gemLevel = socketVal % 1000;
            if (showPreview) {
                gemText = new StringBuffer().append(gemText).append(Item.getDescription(gemType, gemLevel)).append("`d").toString();
            }
        }
        String costText = showPreview
                ? new StringBuffer().append(gemText).append("\n\u6d88\u8017:`c9400f2").append(Item.getNameById(pendingItem))
                  .append("x1`d").toString() : gemText;
        String rateText = new StringBuffer().append(costText).append("\n\u6210\u529f\u7387:`cff0000").append(successRate)
                .append("%`d").toString();
        UiKit.showScrollList(new StringBuffer().append(rateText).append("\n`sH\u662f\u5426\u7ee7\u7eed\u5f3a\u5316?").toString(),
                yesNo, 176, 3, false);
    }

    /**
     * Adds every pendingCosts entry to skillPoints and zeroes it.
     */
    private void commitEnhanceCosts() {
        for (int i = 0; i < pendingCosts.length; i++) {
            Game.player.skillPoints += pendingCosts[i];
            pendingCosts[i] = 0;
        }
    }

    /**
     * actionPending becomes true when any skill purchase is waiting and false otherwise.
     * drawStatus calls this every frame, and drawSkillList hides its arrow while it is true.
     */
    private void updateHasCosts() {
        for (int i = 0; i < pendingCosts.length; i++) {
            if (pendingCosts[i] > 0) {
                actionPending = true;
                return;
            }
        }
        actionPending = false;
    }

    /**
     * Input for the bag and equipment view (tab 1) and for the shop's sell side. menuState 0 or 1
     * browses; subTab -1 is the bag grid, -2 the equipment row driven by equipCursor, and 0 to 3 a
     * scrolling list. menuState 15 runs the option popup, and the chosen row's next state is acted
     * on in the same call. States 7, 9, 2, 19 and 3 are the shortcut picker, sell quantity, a
     * wait, break-down and discard prompts.
     */
    private void updateSelectionState() {
        if (selectPanelOpen) {
            return;
        }
        if (menuState == 0 || menuState == 1) {
            if (Game.isKeyPressed(131072)
                || Game.isKeyPressed(65568)) {
                // In menuState 1 the commit key swaps the picked slot with the one under the
                // cursor; a move onto itself does nothing.
                if (menuState == 1) {
                    if (selectedItem != cursor) {
                        Game.player.swapSlots(selectedItem, cursor);
                    }
                    selectingMode = false;
                    selectedItem = -1;
                    menuState = 0;
                } else if (subTab == -1
                    && cursor > -1
                    && Game.player.bagItemAt(cursor) != null) {
                    selectedItem = cursor;
                    targetIndex = cursor;
                    subCursor = 0;
                    optionCount = 0;
                    if (priceVisible) {
                        sellCount = 1;
                        applySkillPreset(7);
                    } else {
                        openItemDetail(Game.player.bagItemAt(cursor));
                    }
                    confirmed = true;
                    actionPending = true;
                    menuState = 15;
                    hasPending = true;
                } else if (subTab == -2
                           && cursor == -1
                           && Game.player.equipAt(equipCursor) != null) {
                    selectedItem = cursor;
                    targetIndex = cursor;
                    subCursor = 0;
                    optionCount = 0;
                    applySkillPreset(16);
                    menuState = 15;
                    hasPending = true;
                }
            } else if (Game.isKeyPressed(262144)) {
                // Key 262144 leaves the grid from plain browsing. In states 1 and 29 it cancels
                // the pick and puts the cursor back on the picked item.
                if (menuState != 1
                    && menuState != 29) {
                    cursor = -1;
                    active = false;
                    optionCount = 0;
                    scrollOffset = 0;
                    UiKit.reset();
                    needsRedraw = true;
                } else {
                    selectingMode = false;
                    cursor = selectedItem;
                    selectedItem = -1;
                    scrollOffset = 0;
                    menuState = 0;
                    UiKit.reset();
                    needsRedraw = true;
                }
                hasPending = false;
            } else if (Game.isKeyPressed(4112)) {
                // With cursor -1, the horizontal keys either cycle equipCursor through slots 0 to
                // 2 or cycle subTab through -1 to 3, depending on whether the equipment row is
                // selected.
                if (cursor == -1) {
                    if (subTab == -2) {
                        equipCursor--;
                        if (equipCursor < 0) {
                            equipCursor = 2;
                        }
                    } else {
                        subTab--;
                        if (subTab < -1) {
                            subTab = 3;
                        }
                    }
                } else if (subTab == -1) {
                    if (cursor % 6 == 0) {
                        cursor += 5;
                        cursorArrived = true;
                    } else {
                        cursor--;
                        cursorArrived = false;
                    }
                }
                UiKit.reset();
                needsRedraw = true;
            } else if (Game.isKeyPressed(8256)) {
                if (cursor == -1) {
                    if (subTab == -2) {
                        equipCursor++;
                        if (equipCursor > 2) {
                            equipCursor = 0;
                        }
                    } else {
                        subTab++;
                        if (subTab > 3) {
                            subTab = -1;
                        }
                    }
                } else if (subTab == -1) {
                    if (cursor % 6 == 5) {
                        cursor -= 5;
                        cursorArrived = true;
                    } else {
                        cursor++;
                        cursorArrived = false;
                    }
                }
                UiKit.reset();
                needsRedraw = true;
            } else if (Game.isKeyPressed(33024)) {
                if (cursor == -1) {
                    if (equipCursor == -1) {
                        equipCursor = 0;
                    } else {
                        cursor = 0;
                        subTab = -1;
                    }
                } else if (subTab == -1) {
                    // Same wrap as the shop grid: from the last row the cursor jumps to the same
                    // column in the first row.
                    if (cursor / 6 == GameSession.bagSize / 6 - 1) {
                        cursor -= GameSession.bagSize - 6;
                        cursorArrived = true;
                    } else {
                        cursor += 6;
                        cursorArrived = false;
                    }
                } else {
                    // In a list subTab the cursor is held between 0 and 8 and the window follows
                    // it.
                    cursor++;
                    if (cursor > 8) {
                        cursor = 8;
                    }
                    if (cursor < -1) {
                        cursor = 0;
                    }
                    clampScrollDown(cursor);
                }
                UiKit.reset();
                needsRedraw = true;
            } else if (Game.isKeyPressed(16388)) {
                // From the header, the first up press selects the equipment row and the second
                // leaves the tab.
                if (cursor == -1) {
                    if (subTab != -2) {
                        subTab = -2;
                    } else {
                        active = false;
                    }
                } else if (subTab == -1) {
                    if (cursor / 6 == 0) {
                        if (selectingMode) {
                            cursor += GameSession.bagSize - 6;
                        } else {
                            // Up from the first bag row goes to the equipment row. Only in sell
                            // mode or with allowExit set does it also leave the tab.
                            cursor = -1;
                            subTab = -2;
                            if (priceVisible || allowExit) {
                                active = false;
                            }
                        }
                        cursorArrived = true;
                    } else {
                        cursor -= 6;
                        cursorArrived = false;
                    }
                } else {
                    cursor--;
                    clampScrollUp(cursor);
                }
                UiKit.reset();
                needsRedraw = true;
            }
        } else if (menuState == 7) {
            // menuState 7 is the shortcut slot picker. Horizontal keys wrap subCursor inside its
            // group of four, so 4 moves left to 7 and 7 moves right to 4. drawSelectedSlot uses
            // subCursor / 4 as the page.
            if (Game.isKeyPressed(4112)) {
                if (subCursor % 4 == 0) {
                    subCursor += 3;
                } else {
                    subCursor--;
                }
            } else if (Game.isKeyPressed(8256)) {
                if (subCursor % 4 == 3) {
                    subCursor -= 3;
                } else {
                    subCursor++;
                }
            }
            if (Game.isKeyPressed(131072)
                || Game.isKeyPressed(65568)) {
                // Mode 2 binds the bag item at cursor to the shortcut slot subCursor.
                applySkillSetting(2);
                menuState = 0;
                showSubMenu = false;
                selectingMode = false;
                selectedItem = -1;
            } else if (Game.isKeyPressed(262144)) {
                menuState = 0;
                showSubMenu = false;
                selectingMode = false;
                selectedItem = -1;
            }
        } else if (menuState == 15) {
            // Vertical keys wrap subCursor over the optionCount rows of the popup.
            if (Game.isKeyPressed(33024)) {
                subCursor++;
                if (subCursor > optionCount - 1) {
                    subCursor = 0;
                }
            } else if (Game.isKeyPressed(16388)) {
                subCursor--;
                if (subCursor < 0) {
                    subCursor = optionCount - 1;
                }
            }
            if (Game.isKeyPressed(131072)
                || Game.isKeyPressed(65568)) {
                // Column 1 of the chosen optionTable row is the next menuState. Clearing
                // optionCount hides drawCostList.
                menuState = optionTable[subCursor][1];
                optionCount = 0;
            } else if (Game.isKeyPressed(262144)) {
                menuState = 0;
                optionCount = 0;
                selectingMode = false;
                selectedItem = -1;
            }
            // State 5 equips the bag item if the player's level reaches the item's group field.
            // typeId decides the equipment slot: 1 to slot 0, 2 to 1, 3 to 2, 6 to 3, 5 to 4. The
            // item that was equipped, possibly null, goes into the vacated bag slot. A too-low
            // level shows Game.texts[1].
            if (menuState == 5) {
                if (Game.player.level >= Game.player.bagItemAt(targetIndex).group) {
                    if (Game.player.bagItemAt(targetIndex).typeId == 1) {
                        Item tmp = Game.player.equipAt(0);
                        Game.player.setSlot(targetIndex, 0);
                        Game.player.setItemAt(tmp, targetIndex);
                    } else if (Game.player.bagItemAt(targetIndex).typeId == 6) {
                        Item tmp = Game.player.equipAt(3);
                        Game.player.setSlot(targetIndex, 3);
                        Game.player.setItemAt(tmp, targetIndex);
                    } else if (Game.player.bagItemAt(targetIndex).typeId == 3) {
                        Item tmp = Game.player.equipAt(2);
                        Game.player.setSlot(targetIndex, 2);
                        Game.player.setItemAt(tmp, targetIndex);
                    } else if (Game.player.bagItemAt(targetIndex).typeId == 2) {
                        Item tmp = Game.player.equipAt(1);
                        Game.player.setSlot(targetIndex, 1);
                        Game.player.setItemAt(tmp, targetIndex);
                    } else if (Game.player.bagItemAt(targetIndex).typeId == 5) {
                        Item tmp = Game.player.equipAt(4);
                        Game.player.setSlot(targetIndex, 4);
                        Game.player.setItemAt(tmp, targetIndex);
                    }
                    Game.loadingFrame = 0;
                    Game.changeScreen(24);
                    UiKit.reset();
                    needsRedraw = true;
                } else {
                    Game.layoutMessageText(Game.texts[1], 1, 0);
                }
                selectingMode = false;
                selectedItem = -1;
                menuState = 0;
            } else if (menuState == 21) {
                // State 21 acts on the equipment slot at equipCursor through moveItemToEnd; a
                // false result shows Game.texts[11].
                if (Game.player.moveItemToEnd(equipCursor)) {
                    Game.loadingFrame = 0;
                    Game.changeScreen(24);
                } else {
                    Game.layoutMessageText(Game.texts[11], 1, 0);
                }
                selectingMode = false;
                selectedItem = -1;
                menuState = 0;
            } else if (menuState == 11) {
                Game.player.consumeItem(targetIndex);
                selectingMode = false;
                selectedItem = -1;
                menuState = 0;
            } else if (menuState == 7) {
                // State 7 is kept and shown at once, starting on the first shortcut slot.
                showSubMenu = true;
                subCursor = 0;
            } else if (menuState == 9) {
                // State 9 caches the unit price that drawOptionDialog uses for the running total.
                unitPrice = GameSession.valueLevel(Game.player.bagItemAt(targetIndex));
            } else if (menuState == 0) {
                optionCount = 0;
                selectingMode = false;
                selectedItem = -1;
            } else if (menuState == 29) {
                // States 29 and 26 open the gem or stone list for the hovered item; 27 and 28 list
                // equipment for the picked stone. These states stay set while drawInlayScreen
                // draws the UiKit list, and that draw method returns to state 0 once hasPending is
                // cleared.
                openEmbedMenu();
            } else if (menuState == 26) {
                openEnhanceMenu();
            } else if (menuState == 27) {
                openSelectMenu();
            } else if (menuState == 28) {
                openSelectMenu();
            }
        } else if (menuState == 9) {
            // sellCount stays between 1 and the stack's count.
            if (Game.isKeyPressed(4112)) {
                if (sellCount > 1) {
                    sellCount--;
                }
            } else if (Game.isKeyPressed(8256)) {
                if (sellCount < Game.player.bagItemAt(targetIndex).health) {
                    sellCount++;
                }
            } else if (Game.isKeyPressed(131072)
                        || Game.isKeyPressed(65568)) {
                int price = GameSession.valueLevel(Game.player.bagItemAt(targetIndex));
                int remaining = Game.player.bagItemAt(targetIndex).health - sellCount;
                // Each unit pays at least 1 gold. A valueLevel of 15 sold 3 times pays 45, and a
                // valueLevel of 0 sold 3 times pays 3. The stack is removed when nothing remains.
                int total = (price <= 0 ? 1 : price) * sellCount;
                Game.player.addGold(total);
                Game.player.bagItemAt(targetIndex).setHealth(remaining);
                if (remaining < 1) {
                    Game.player.removeItem(targetIndex);
                }
                Game.layoutMessageText("\u4ea4\u6613\u6210\u529f", 1, 0);
                selectingMode = false;
                selectedItem = -1;
                menuState = 0;
                UiKit.reset();
                needsRedraw = true;
            } else if (Game.isKeyPressed(262144)) {
                selectingMode = false;
                selectedItem = -1;
                menuState = 0;
            }
        } else if (menuState == 2) {
            if (Game.isKeyPressed(262144)) {
                menuState = 0;
                selectingMode = false;
                selectedItem = -1;
                UiKit.reset();
                needsRedraw = true;
            }
        } else if (menuState == 19) {
            if (Game.isKeyPressed(131072)
                || Game.isKeyPressed(65568)) {
                // Only the first row breaks down one unit; either way the prompt closes.
                if (confirmed) {
                    sellItem(targetIndex);
                }
                actionPending = false;
                selectingMode = false;
                selectedItem = -1;
                menuState = 0;
            } else if (Game.isKeyPressed(262144)) {
                actionPending = false;
                selectingMode = false;
                selectedItem = -1;
                menuState = 0;
            } else if (Game.isKeyPressed(16388)
                        || Game.isKeyPressed(33024)) {
                confirmed = !confirmed;
            }
        } else if (menuState == 3) {
            if (Game.isKeyPressed(131072)
                || Game.isKeyPressed(65568)) {
                // Discard removes the whole bag slot, not one unit.
                if (confirmed) {
                    Game.player.removeItem(targetIndex);
                    menuState = 0;
                    Game.layoutMessageText("\u64cd\u4f5c\u6210\u529f", 1, 0);
                } else {
                    menuState = 0;
                }
                selectingMode = false;
                selectedItem = -1;
                UiKit.reset();
                needsRedraw = true;
            } else if (Game.isKeyPressed(262144)) {
                menuState = 0;
                selectingMode = false;
                selectedItem = -1;
                UiKit.reset();
                needsRedraw = true;
            } else if (Game.isKeyPressed(16388)
                        || Game.isKeyPressed(33024)) {
                confirmed = !confirmed;
            }
        }
    }

    /**
     * Skill-tree input for tab 2. While dialogOpen it does nothing. cursor is a node from 0 to 11
     * of tree subTab, and -1 is the tree header. skillLinks[subTab][cursor] lists the up, down,
     * left and right neighbours, with -1 for none. For tree 0, node 4 ({1, 7, 3, -1}) moves up to
     * 1, down to 7 and left to 3, and stays put on right.
     */
    private void updateSkills() {
        if (dialogOpen) {
            return;
        }
        if (menuState == 0) {
            if (!Game.isKeyPressed(131072) && !Game.isKeyPressed(65568)) {
                if (Game.isKeyPressed(262144)) {
                    cursor = -1;
                    active = false;
                    UiKit.reset();
                } else if (Game.isKeyPressed(16388)) {
                    if (cursor > -1) {
                        // Nodes 0 to 2 form the top row, so up from any of them leaves the tree
                        // and clears the tree choice.
                        if (cursor < 3) {
                            cursor = -1;
                            subTab = -1;
                            active = false;
                            UiKit.reset();
                        } else if (skillLinks[subTab][cursor][0] != -1) {
                            cursor = skillLinks[subTab][cursor][0];
                        }
                    }
                    needsRedraw = true;
                } else if (Game.isKeyPressed(33024)) {
                    if (cursor > -1) {
                        if (skillLinks[subTab][cursor][1] != -1) {
                            cursor = skillLinks[subTab][cursor][1];
                        }
                    } else {
                        // From the header, down lands on node 1, the first node that exists in
                        // both trees.
                        cursor = 1;
                    }
                    needsRedraw = true;
                } else if (Game.isKeyPressed(4112)) {
                    if (cursor > -1) {
                        if (skillLinks[subTab][cursor][2] != -1) {
                            cursor = skillLinks[subTab][cursor][2];
                        }
                    } else {
                        // On the header the horizontal keys flip between tree 0 and tree 1.
                        subTab = 1 - subTab;
                    }
                    needsRedraw = true;
                } else if (Game.isKeyPressed(8256)) {
                    if (cursor > -1) {
                        if (skillLinks[subTab][cursor][3] != -1) {
                            cursor = skillLinks[subTab][cursor][3];
                        }
                    } else {
                        subTab = 1 - subTab;
                    }
                    needsRedraw = true;
                }
            } else if (cursor > -1) {
                // selectSkillState fills the option popup according to the skill's level and type.
                selectSkillState();
                subCursor = 0;
            }
        } else if (menuState == 15) {
            if (Game.isKeyPressed(33024)) {
                subCursor++;
                if (subCursor > optionCount - 1) {
                    subCursor = 0;
                }
            } else if (Game.isKeyPressed(16388)) {
                subCursor--;
                if (subCursor < 0) {
                    subCursor = optionCount - 1;
                }
            }
            if (!Game.isKeyPressed(131072) && !Game.isKeyPressed(65568)) {
                if (Game.isKeyPressed(262144)) {
                    menuState = 0;
                    optionCount = 0;
                }
            } else {
                menuState = optionTable[subCursor][1];
                subCursor = 0;
                optionCount = 0;
            }
            // State 16 is the learn row. It moves on to the cost dialog (state 2) only when
            // checkSkillPrereq passes; otherwise the message from that check stays and the tree is
            // redrawn.
            if (menuState == 16) {
                if (checkSkillPrereq()) {
                    menuState = 2;
                    confirmed = true;
                    optionCount = 0;
                } else {
                    needsRedraw = true;
                    menuState = 0;
                }
            } else if (menuState == 7) {
                showSubMenu = true;
                subCursor = 0;
            } else if (menuState == 0) {
                optionCount = 0;
            }
        } else if (menuState == 2) {
            if (!Game.isKeyPressed(131072) && !Game.isKeyPressed(65568)) {
                if (Game.isKeyPressed(262144)) {
                    cursorArrived = true;
                    UiKit.reset();
                    needsRedraw = true;
                    menuState = 0;
                } else if (Game.isKeyPressed(16388) || Game.isKeyPressed(33024)) {
                    confirmed = !confirmed;
                }
            } else {
                if (confirmed) {
                    // The price is Skill.discountedCost for the next level, so learning level 3 of
                    // a skill at level 2 costs discountedCost(id, 3).
                    int skillId = skillTable[subTab][cursor];
                    int price = Skill.discountedCost(skillId, Game.player.skillLevels[skillId] + 1);
                    if (Game.player.gold < price) {
                        // selectedItem keeps the node, because resetAfterAction copies
                        // selectedItem back into cursor.
                        selectedItem = cursor;
                        showNotEnoughMoney();
                    } else {
                        Game.player.spendGold(price);
                        // One level is queued and applied at once by learnPendingSkills, since
                        // confirmed is true on this path.
                        pendingCosts[skillId]++;
                        learnPendingSkills();
                        menuState = 0;
                    }
                } else {
                    menuState = 0;
                }
                cursorArrived = true;
            }
        } else if (menuState == 7) {
            if (Game.isKeyPressed(4112)) {
                if (subCursor % 4 == 0) {
                    subCursor += 3;
                } else {
                    subCursor--;
                }
            } else if (Game.isKeyPressed(8256)) {
                if (subCursor % 4 == 3) {
                    subCursor -= 3;
                } else {
                    subCursor++;
                }
            }
            if (!Game.isKeyPressed(131072) && !Game.isKeyPressed(65568)) {
                if (Game.isKeyPressed(262144)) {
                    menuState = 0;
                    showSubMenu = false;
                }
            } else {
                // Mode 1 binds the skill id, not the node index, to the shortcut slot.
                applySkillSetting(1);
                menuState = 0;
                showSubMenu = false;
            }
        }
    }

    /**
     * Input for the recipe list on tab 3, where subTab picks the row of Item.unitIds. Keys count
     * only in menuState 0 and while no recipe is being shown (viewOnly false). Committing on a
     * recipe whose slotMarks entry is 0 sets menuState 20, which makes drawHeroScreen open
     * drawOverlay for it. Any other mark shows a message naming Item.dropNames[cursor].
     */
    private void updateCrafting() {
        if (!viewOnly && menuState == 0) {
            if (!Game.isKeyPressed(131072) && !Game.isKeyPressed(65568)) {
                if (Game.isKeyPressed(262144)) {
                    viewOnly = false;
                    scrollOffset = 0;
                    cursor = -1;
                    active = false;
                    UiKit.reset();
                } else if (Game.isKeyPressed(33024)) {
                    cursor++;
                    // At the last recipe, down keeps the cursor there and skips the redraw.
                    if (cursor > Item.unitIds[subTab].length - 1) {
                        cursor = Item.unitIds[subTab].length - 1;
                    } else {
                        needsRedraw = true;
                    }
                    clampScrollDown(cursor);
                } else if (Game.isKeyPressed(16388) && cursor > -1) {
                    cursor--;
                    clampScrollUp(cursor);
                    needsRedraw = true;
                    // Moving above the first recipe leaves the list and the tab.
                    if (cursor == -1) {
                        subTab = -1;
                        active = false;
                        UiKit.reset();
                    }
                }
            } else if (cursor > -1) {
                if (GameSession.slotMarks[subTab][cursor] == 0) {
                    viewOnly = true;
                    selectedIndex = cursor;
                    menuState = 20;
                    selectedItem = cursor;
                    needsRedraw = true;
                    confirmed = true;
                    actionPending = true;
                } else {
                    Game.layoutMessageText(new StringBuffer().append("\u672a\u83b7\u5f97\u6b64\u9875|")
                            .append(Item.dropNames[cursor]).toString(), 1, 0);
                }
            }
            Game.clearCounters();
        }
    }

    // Counts how many times each unlocked recipe can be crafted from the owned materials.
    private static void computeCraftCosts() {
        // For each recipe not marked -1, the count is the smallest have / need over its materials,
        // capped at 99. With 7 of a material that needs 3 and 5 of one that needs 2, both give 2,
        // so the count is 2. If any material gives 0, the recipe is stored as -1. Recipes marked
        // -1 keep their old slotStates value.
        for (int visibleType = 0; visibleType < Item.unitIds.length; visibleType++) {
            for (int i = 0; i < Item.unitIds[visibleType].length; i++) {
                if (GameSession.slotMarks[visibleType][i] == -1) {
                    continue;
                }
                int matType = Item.unitIds[visibleType][i] / 1000;
                int matLevel = Item.unitIds[visibleType][i] % 1000;
                short matCount = Item.getBonusCount(matType, matLevel);
                byte minCraftable = 99;
                boolean enough = true;
                for (int j = 0; j < matCount; j++) {
                    int needed = Item.getBonusValue(matType, matLevel, j);
                    short needCount = Item.getBonusExtra(matType, matLevel, j);
                    int have = Game.player.countItems(needed / 1000, needed % 1000);
                    int craftable = have / needCount;
                    if (craftable < 1) {
                        enough = false;
                        continue;
                    }
                    if (craftable < minCraftable) {
                        minCraftable = (byte) craftable;
                    }
                }
                if (enough) {
                    Item.slotStates[visibleType][i] = minCraftable;
                } else {
                    Item.slotStates[visibleType][i] = -1;
                }
            }
        }
    }

    private void craftWeapon(int selectedIndex) {
        // Crafting always reads recipe row 0 of Item.unitIds, whatever subTab was shown. Every
        // material is checked again before anything is taken.
        short packedRecipe = Item.unitIds[0][selectedIndex];
        int type = packedRecipe / 1000;
        int level = packedRecipe % 1000;
        short matCount = Item.getBonusCount(type, level);
        boolean canCraft = true;
        for (int i = 0; i < matCount; i++) {
            int matType = Item.getBonusValue(type, level, i);
            short matCount2 = Item.getBonusExtra(type, level, i);
            if (player.countItems(matType / 1000, matType % 1000) < matCount2) {
                canCraft = false;
            }
        }
        if (canCraft) {
            // Materials are taken only when compactItems() returns a positive value. Otherwise
            // Game.texts[11] is shown and nothing changes.
            if (player.compactItems() > 0) {
                consumeMaterials(type, level);
                // Counts are recomputed right after the materials are used, so the list shows the
                // new amounts.
                computeCraftCosts();
                pendingItem = packedRecipe;
                pendingCount = 1;
                int isSpecial = pendingItem % 1000;
                // Recipe levels 9 to 16 get 5 as the extra argument of tryAddItem, so level 12
                // gives 5 and level 8 gives 0. drawHeroScreen uses the same rule for its preview.
                // The result prompt is dialog 17.
                isSpecial = (isSpecial >= 9 && isSpecial <= 16) ? 5 : 0;
                player.tryAddItem(pendingItem / 1000,
                                 pendingItem % 1000, 1, isSpecial, -1);
                UiKit.showScrollList("`sH\u6b66\u5668\u6253\u9020\u6210\u529f\n`sH\u73b0\u5728\u88c5\u5907?",
                               yesNo, 156, 17, false);
            } else {
                Game.layoutMessageText(Game.texts[11], 1, 0);
            }
        } else {
            Game.layoutMessageText("\u6750\u6599\u4e0d\u8db3", 1, 0);
        }
    }

    /**
     * Effect ids in this case list are shown as percentages: (8, 15) gives "15%", while (1, 20)
     * gives "20".
     */
    private static String formatValue(int effectType, int rawValue) {
        String text;
        switch (effectType) {
            case 8:
            case 11:
            case 12:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
            case 28:
            case 29:
                text = new StringBuffer().append(rawValue).append("%").toString();
                break;
            default:
                text = new StringBuffer().append("").append(rawValue).toString();
                break;
        }
        return text;
    }

    /**
     * Binds shortcut slot subCursor. The slot's status row becomes {mode, value}, where value is
     * the skill id for mode 1 and the bag index in cursor for mode 2. For a bag item the item is
     * first detached from its old slot through GameSession.clearSlot, then its targetId records
     * the new slot.
     */
    private void applySkillSetting(int mode) {
        int slot = this.subCursor;
        int value = cursor;
        if (mode == 1) {
            value = skillTable[subTab][cursor];
        }
        Game.player.clearSlotStatus(slot);
        GameSession.slotStatus[slot][0] = mode;
        GameSession.slotStatus[slot][1] = value;
        if (mode == 2
            && Game.player.bagItemAt(value) != null) {
            GameSession.clearSlot(Game.player.bagItemAt(value));
            Game.player.bagItemAt(value).targetId = (byte) slot;
        }
        Game.layoutMessageText("\u8bbe\u7f6e\u6210\u529f", 1, 0);
    }

    private void drawTabBar(Graphics g) {
        TileLayer.resetClip(g);
        // The five tab icons sit 29 pixels apart from x 86. Tabs before the current one shift 2
        // pixels left and tabs after it 2 right. The current tab gets background frame 5 and sits
        // 3 pixels further left; the others get frame 6.
        for (int t = 0; t < 5; t++) {
            if (t == tab) {
                this.uiKit.drawAnim4Frame(g, t * 29 + 86 - 3, 43, 5);
            } else {
                this.uiKit.drawAnim4Frame(g, (t < tab ? -2 : 2) + (t * 29 + 86), 43, 6);
            }
            UiKit uiKit = this.uiKit;
            int tabX = t * 29 + 86 + (t < tab ? -2 : 2);
            uiKit.drawAnim4Frame(g, (t == tab ? -3 : 0) + tabX, 42, t);
        }
    }

    private void drawSelectedSlot(Graphics g, int x, int y) {
        // The red outline shows while blinkTick is 1 to 5 and hides from 6 to 11, where the
        // counter restarts, so it blinks on an 11-frame cycle.
        if (blinkTick > 5) {
            if (blinkTick > 10) {
                blinkTick = 0;
            }
        } else {
            TileLayer.resetClip(g);
            g.setColor(16711680);
            g.drawRect(x - 1, y - 21, 106, 21);
        }
        blinkTick++;
        // Draws the page of four slots given by subCursor / 4, then highlights slot subCursor % 4,
        // 24 pixels apart.
        uiKit.drawSlots(g, x, y,
                       subCursor / 4);
        drawHighlightBox(g, x + 9 + subCursor % 4 * 24, y - 21, 24, 24);
    }

    private void drawSlotWithIcon(Graphics g, int cx, int cy,
                                  int emptyIdx, int invIdx) {
        TileLayer.resetClip(g);
        uiKit.drawBevel(g, cx, cy, 18, 18);
        // An empty equipment slot shows placeholder frame emptyIdx instead of an item icon.
        if (Game.player.equipAt(invIdx) == null) {
            uiKit.drawAnim5Frame(g, cx + 2, cy + 2, emptyIdx);
        } else {
            drawItemIcon(g, cx + 1, cy + 1, invIdx);
        }
    }

    /**
     * Draws a map cell as a black square with a 2-pixel border around the fill colour.
     */
    private static void drawSlotFrame(Graphics g, int x, int y, int w, int h, int fill) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(fill);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    /**
     * Input for the system menu while Game.canMove is set. In menuState 0, tab serves as the row
     * cursor over the levels entries, with wrap, and each row opens its own step: 0
     * PurchaseFlow.startMain, 1 a record load followed by state 13, 2 the map, 3 the state-8
     * setting, 4 the state-14 prompt. In the other states, the vertical keys flip confirmed and
     * key 262144 goes back to the list.
     */
    private void updateMenuState() {
        if (menuState == 0) {
            if (Game.isKeyPressed(131072)
                || Game.isKeyPressed(65568)) {
                if (tab == 1) {
                    Game.loadRecord("Loader_hytx");
                    subCursor = 0;
                    menuState = 13;
                    confirmed = true;
                } else if (tab == 0) {
                    PurchaseFlow.startMain();
                } else if (tab == 2) {
                    // Setting canJump gives input and drawing to the map, because update() and
                    // render() check canJump before canMove.
                    Game.canJump = true;
                    loadEquipmentData();
                } else if (tab == 3) {
                    menuState = 8;
                    confirmed = false;
                } else if (tab == 4) {
                    menuState = 14;
                    confirmed = false;
                }
                Game.bossSpawned = true;
            } else if (Game.isKeyPressed(262144)) {
                // Leaving clears canMove and subMenuActive, so update() and render() stop routing
                // here.
                tab = -1;
                active = false;
                Game.canMove = false;
                Game.subMenuActive = false;
            } else if (Game.isKeyPressed(33024)) {
                tab++;
                if (tab > levels.length - 1) {
                    tab = 0;
                }
            } else if (Game.isKeyPressed(16388)) {
                tab--;
                if (tab < 0) {
                    tab = levels.length - 1;
                }
            }
        } else {
            if (menuState == 8) {
                if (Game.isKeyPressed(4112)) {
                    // Game.keyMode is held between 0 and 8. Each change is passed on to
                    // Game.selectMidiTrack.
                    Game.keyMode--;
                    if (Game.keyMode < 0) {
                        Game.keyMode = 0;
                    }
                    Game.selectMidiTrack(Game.lastKeyCode);
                } else if (Game.isKeyPressed(8256)) {
                    Game.bgmEnabled = true;
                    if (Game.keyMode < 8) {
                        Game.keyMode++;
                        Game.selectMidiTrack(Game.lastKeyCode);
                    }
                }
            } else if (menuState == 12) {
                if (Game.isKeyPressed(131072)
                    || Game.isKeyPressed(65568)) {
                    menuState = 13;
                    // subCursor picks which of two record stores is written.
                    if (subCursor == 0) {
                        Game.saveRecordStore("Zhaoyun_1_hytx");
                    } else {
                        Game.saveRecordStore("Zhaoyun_2_hytx");
                    }
                    menuState = 0;
                    subCursor = 0;
                    Game.layoutMessageText(Game.texts[16], 1, 0);
                } else if (Game.isKeyPressed(262144)) {
                    menuState = 0;
                    subCursor = 0;
                    Game.bossSpawned = true;
                } else if (Game.isKeyPressed(33024)) {
                    subCursor = 1 - subCursor;
                } else if (Game.isKeyPressed(16388)) {
                    subCursor = 1 - subCursor;
                }
            } else if (menuState == 13) {
                if (Game.isKeyPressed(131072)
                    || Game.isKeyPressed(65568)) {
                    // Only the first row writes both record stores; either row returns to the
                    // list.
                    if (confirmed) {
                        Game.saveRecordStore(Game.saveSlotName);
                        Game.saveRecordStore("SMS_HYTX_ZHAOYUN");
                        menuState = 0;
                        subCursor = 0;
                        Game.layoutMessageText(Game.texts[16], 1, 0);
                    }
                    menuState = 0;
                    subCursor = 0;
                    Game.bossSpawned = true;
                }
            } else if (menuState == 14) {
                if (Game.isKeyPressed(131072)
                    || Game.isKeyPressed(65568)) {
                    // The first row resets the menu flags, sets gameMode 0 and autoSave, then
                    // calls Game.startLoading(false).
                    if (confirmed) {
                        tab = -1;
                        Game.canAttack = false;
                        Game.subMenuActive = false;
                        Game.canMove = false;
                        tab = 0;
                        Game.gameMode = 0;
                        active = false;
                        Game.autoSave = true;
                        Game.startLoading(false);
                    }
                    menuState = 0;
                    subCursor = 0;
                }
                Game.bossSpawned = true;
            }
            if (Game.isKeyPressed(16388)
                || Game.isKeyPressed(33024)) {
                confirmed = !confirmed;
                Game.bossSpawned = true;
            } else if (Game.isKeyPressed(262144)) {
                menuState = 0;
                subCursor = 0;
                Game.bossSpawned = true;
            }
        }
    }

    /**
     * Rows that fit in the scrolling lists: 7 by default, 3 on tab 1 and 4 when tab is 7.
     * clampScrollDown and drawSkillList both use it.
     */
    private int visibleRows() {
        int rows = 7;
        if (tab == 7) {
            rows = 4;
        } else if (tab == 1) {
            rows = 3;
        }
        return rows;
    }

    private boolean checkSkillPrereq() {
        boolean available = true;
        int skillId = skillTable[subTab][cursor];
        // Returns false and names the missing skill when its required skill is still at level 0.
        int prereq = getPrereqSkill(skillId);
        if (prereq > -1) {
            String msg = new StringBuffer().append("\u9700\u8981\u5148\u5b66\u4e60").append(Skill.skillNames[prereq]).toString();
            Game.layoutMessageText(msg, 1, 0);
            available = false;
        }
        return available;
    }

    private void drawDialogBackground(Graphics g, int w, int h) {
        // Centres a frame of size w by h and writes text row 29 inside it. A 118-pixel frame
        // starts at x (320 - 118) / 2 = 101.
        int x = 320 - w >> 1;
        int y = 240 - h >> 1;
        uiKit.drawStyledFrame(g, 2, x, y, w, h, 4553113);
        TileLayer.resetClip(g);
        uiKit.drawGlyphsAligned(g, Game.getDataRow(29),
                       2, x + 5, y + 8, w - 10, h - 16, 17, true);
    }

    /**
     * Draws one tree as 4 rows of 3 nodes at a 32-pixel pitch; node row * 3 + col is read from
     * skillTable, so row 2, column 1 is node 7. Nodes equal to -1 are skipped. A learned skill
     * shows its icon, and every node shows its level. The connector buttons and bands after the
     * loop are fixed per tree and line up with the links in skillLinks.
     */
    private void drawSkillGrid(Graphics g, int cx, int cy, int tabIdx) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) {
                int skillId = skillTable[tabIdx][row * 3 + col];
                if (skillId != -1) {
                    uiKit.drawIconPair(g, col * 32 + cx, row * 32 + cy, true);
                    if (Game.player.skills[skillId] != null) {
                        int imgId = Game.player.skills[skillId].level;
                        renderer.drawIconStrip(g, imgId, col * 32 + (cx + 2), row * 32 + (cy + 2), 5);
                    }
                    uiKit.drawIconPair(g, cx + 12 + col * 32, cy + 11 + row * 32, false);
                    UiKit.drawCounter(g, Game.player.skillLevels[skillId], col * 32 + (cx + 15), row * 32 + (cy + 13), 0, 0);
                }
            }
        }
        if (tabIdx == 0) {
            uiKit.drawButton(g, cx + 37, cy + 33, true, true, false);
            uiKit.drawButton(g, cx + 37, cy + 33 + 32, true, true, false);
            uiKit.drawButton(g, cx + 37 + 32, cy + 33 + 32, true, true, false);
            uiKit.drawButton(g, cx + 37 + 32, cy + 33 + 64, true, true, false);
            uiKit.drawButton(g, cx + 37, cy + 33 + 64, true, true, false);
            uiKit.drawButton(g, cx + 28, cy + 37, false, true, false);
            uiKit.drawButton(g, cx + 28, cy + 37 + 32, false, true, false);
            TileLayer.resetClip(g);
            drawBevel(g, cx + 39, cy + 20, 5, 5, true);
            drawBevel(g, cx + 39, cy + 20 + 32, 5, 5, true);
            drawBevel(g, cx + 39 + 32, cy + 20, 5, 37, true);
            drawBevel(g, cx + 39 + 32, cy + 20 + 64, 5, 5, true);
            drawBevel(g, cx + 39, cy + 20 + 64, 5, 5, true);
            drawBevel(g, cx + 27, cy + 39, 6, 5, false);
            drawBevel(g, cx + 27, cy + 39 + 32, 6, 5, false);
        } else {
            uiKit.drawButton(g, cx + 37, cy + 33, true, true, false);
            uiKit.drawButton(g, cx + 37, cy + 33 + 64, true, true, false);
            uiKit.drawButton(g, cx + 37 + 32, cy + 33 + 64, true, true, false);
            uiKit.drawButton(g, cx + 28, cy + 37, false, true, false);
            uiKit.drawButton(g, cx + 28, cy + 37 + 64, false, true, false);
            TileLayer.resetClip(g);
            drawBevel(g, cx + 39, cy + 20, 5, 5, true);
            drawBevel(g, cx + 39, cy + 20 + 32, 5, 37, true);
            drawBevel(g, cx + 39 + 32, cy + 20 + 64, 5, 5, true);
            drawBevel(g, cx + 27, cy + 39, 5, 5, false);
            drawBevel(g, cx + 27, cy + 39 + 64, 5, 5, false);
        }
        // A node cursor is framed at its grid cell. The header cursor frames the tree label at x
        // 93 or x 165.
        if (cursor > -1 && cursor < 12) {
            drawHighlightBox(g, cx - 1 + cursor % 3 * 32, cy - 1 + cursor / 3 * 32, 24, 24);
        } else if (cursor == -1
                           && active) {
            drawHighlightBox(g, subTab == 1 ? 165 : 93, 55, 65, 18);
        }
    }

    // =====================================================================
    //  Equipment panel
    // =====================================================================

    private void drawEquipPanel(Graphics g, int x, int y, int w, int h) {
        // Tooltip panel for the hovered owned item. The text is rebuilt only when needsRedraw is
        // set, so showInfoBox is not called every frame, while the marker and the UiKit box are
        // drawn every frame.
        if (hoverIndex == -1 || Game.player.itemAt(hoverIndex) == null) {
            return;
        }
        int contentX = x + 5;
        int contentY = y + 5;
        if (needsRedraw) {
            needsRedraw = false;
            drawItemTooltip(Game.player.itemAt(hoverIndex), contentX, contentY,
                                  w - 10, h - 10);
        }
        uiKit.drawMarker(g, x, y, w, 0);
        uiKit.updateAndDraw(g);
    }

    private void showItemTooltip(int group, int level, int timer, int x, int y, int w, int h) {
        // Builds a tooltip from a packed (group, level) and an enhancement level instead of an
        // owned Item, using the static Item lookups. It serves shop items and recipes, so its
        // socket line is always the empty text and the price comes from GameSession.scaledRoll.
        new String();
        String text;
        if (timer > 0) {
            text = new StringBuffer().append("`sH").append(Item.getCodeFor(timer)).append(Item.getName(group, level))
                   .append(" (+").append(timer).append(")")
                   .append("`d").toString();
        } else {
            text = new StringBuffer().append("`sH").append(Item.getName(group, level))
                   .append("`d").toString();
        }

        String body;

        // --- group 0 ---
        if (group == 0) {
            text = new StringBuffer().append(text).append("\n").toString();
            if (Item.getCategory(group, level) > -1) {
                if (level > 4) {
                    text = new StringBuffer().append(text).append(Item.getPhase(group, level))
                           .append("\u7ea7").toString();
                }
                body = new StringBuffer().append(text)
                       .append(Item.getHint(Item.getCategory(group, level))).toString();
            } else {
                body = new StringBuffer().append(text)
                       .append(Item.getDescription(group, level)).toString();
            }

        // --- group 4 ---
        } else if (group == 4) {
            if (Item.getCategory(group, level) > -1) {
                text = new StringBuffer().append(text).append("\n")
                       .append(Item.getDescription(group, level)).toString();
                body = new StringBuffer().append(text).append("\n`cff0000")
                       .append(Item.getHint(Item.getCategory(group, level))).toString();
            } else {
                body = new StringBuffer().append(text).append("\n")
                       .append(Item.getDescription(group, level)).toString();
            }

        // --- default branch ---
        } else {
            if (priceVisible) {
                text = new StringBuffer().append(text)
                       .append("\n\u5355\u4ef7:").append(GameSession.scaledRoll(group, level)).append("`d").toString();
            }
            short effectCount = Item.getEffectCount(group, level);
            for (int i = 0; i < effectCount; i++) {
                String line = new StringBuffer().append(text).append("\n")
                       .append(getEffectName(Item.getEffectIdAt(group, level, i))).toString();
                String valueLine = new StringBuffer().append(line).append("`sR+")
                       .append(formatValue(Item.getEffectIdAt(group, level, i),
                                                 Item.getEffectValueAt(group, level, i))).toString();
                if (timer > 0) {
                    valueLine = new StringBuffer().append(valueLine).append("(+")
                           .append(Item.computeBonus(Item.getEffectIdAt(group, level, i),
                                                group,
                                                Item.getPhase(group, level), timer)).append(")")
                           .toString();
                }
                text = new StringBuffer().append(valueLine).append("`d").toString();
            }
            body = new StringBuffer().append(text).append("\n\u51f9\u69fd\uff1a\u7a7a").toString();
        }

        UiKit.showInfoBox(null, body, x, y, w, h, 0,
                       false);
    }

    private void drawCursorHighlight(Graphics g, int cx, int cy) {
        // Grid cursor for the shop screens. While not active in sell mode it frames the buy/sell
        // header and clears hoverIndex.
        if (!active) {
            if (priceVisible) {
                drawHighlightBox(g, cx + 40 - 11, cy - 19, 63, 18);
                hoverIndex = -1;
            }
            return;
        }
        // hoverIndex is passed to itemAt, which this class also calls with equipment slots 0 to 2,
        // so bag slot n is read at n + 3.
        hoverIndex = cursor + 3;
        int slot = cursor;
        // Once the page has scrolled, a cursor at 24 or more always sits on the fourth visible
        // row. Cursor 31 becomes 31 % 6 + 18 = 19, row 3, column 1.
        if (slot >= 24) {
            slot = slot % 6 + 18;
        }
        int hx = cx + slot % 6 * 19;
        int hy = cy + slot / 6 * 19;
        animateCursor(hx, hy);
        if (optionCount < 1
            && menuState <= 1) {
            drawHighlightBox(g, cursorX, cursorY, 20, 20);
        }
        if (menuState == 1) {
            // The picked item is marked relative to the page. The page's top row is cursor / 6 - 3
            // once scrolled, and 0 before that. With cursor 31 and selectedItem 14, selOffset is
            // 14 - 12 = 2, so the mark lands on row 0, column 2. A picked item off the page gets
            // no mark.
            int pageOffset = cursor >= 24 ? cursor / 6 : 3;
            int selOffset = selectedItem - (pageOffset - 3) * 6;
            int rowOffset = selOffset / 6;
            if (rowOffset > -1 && rowOffset < 4) {
                uiKit.drawCorners(g, selOffset % 6 * 19 + gridX,
                               gridY + selOffset / 6 * 19, 20, 20);
            }
        } else if (menuState > 1) {
            drawHighlightBox(g, hx, hy, 20, 20);
        }
    }

    private void drawImageAt(Graphics g, int x, int y, int w, int h) {
        // Writes Game.statusText into the given box when it is set; otherwise draws nothing.
        if (Game.statusText != null) {
            GfxUtil.drawAlignedText(g, Game.statusText, 16777159, 0, x, y, w, h, 0, 6);
        }
    }

    private void openItemDetail(Item item) {
        // Chooses the option popup by item kind. Tower items get preset 15 (which adds the
        // break-down row) once disassembly is unlocked, and preset 2 before that. Type 0 goes to
        // openEquipmentAction. Type 4 below level 6 gets preset 14 (inlay, state 28) and from
        // level 6 up preset 12 (enhance, state 27). Other types leave optionCount as it was.
        if (GameSession.isTower(item)) {
            if (GameSession.disassembleUnlocked) {
                applySkillPreset(15);
            } else {
                applySkillPreset(2);
            }
        } else if (item.typeId == 0) {
            openEquipmentAction(item);
        } else if (item.typeId == 4) {
            if (item.level < 6) {
                applySkillPreset(14);
            } else {
                applySkillPreset(12);
            }
        }
    }

    private void drawEnhanceScreen(Graphics g) {
        // Tab 0: level, HP and MP bars, five attribute rows and gold. The current and maximum
        // values are drawn at the same anchor and differ only in the last argument of drawCounter.
        drawBox(g, 97, 50, 37, 51);

        // level / hp / mp bars
        UiKit.drawBoxBorder(g, 138, 53, 86, 14, 655364, 1654360);
        UiKit.drawBoxBorder(g, 138, 71, 86, 14, 655364, 11543845);
        UiKit.drawBoxBorder(g, 138, 89, 86, 14, 655364, 31456);
        uiKit.drawTextRow(g, 0, 140, 54, 0,
                       20);
        uiKit.drawTextRow(g, 1, 140, 72, 0,
                       20);
        uiKit.drawTextRow(g, 2, 140, 91, 0,
                       20);
        UiKit.drawCounter(g, Game.player.level, 191, 56, 2, 7);
        UiKit.drawCounter(g, Game.player.hp, 191, 74, 2, 1);
        UiKit.drawCounter(g, Game.player.getMaxHp(), 191, 74, 2, 2);
        UiKit.drawCounter(g, Game.player.mp, 191, 92, 2, 1);
        UiKit.drawCounter(g, Game.player.getMaxMp(), 191, 92, 2, 2);

        // attribute panels
        UiKit.drawBoxBorder(g, 103, 111, 111, 13, 1654360, 1654360);
        UiKit.drawBoxBorder(g, 103, 126, 111, 13, 1654360, 1654360);
        UiKit.drawBoxBorder(g, 103, 141, 111, 13, 1654360, 1654360);
        UiKit.drawBoxBorder(g, 103, 156, 111, 13, 1654360, 1654360);
        UiKit.drawBoxBorder(g, 103, 171, 111, 13, 1654360, 1654360);
        uiKit.drawTextRow(g, 3, 109, 111, 0,
                       20);
        uiKit.drawTextRow(g, 4, 109, 126, 0,
                       20);
        uiKit.drawTextRow(g, 5, 109, 141, 0,
                       20);
        uiKit.drawTextRow(g, 6, 109, 156, 0,
                       20);
        uiKit.drawTextRow(g, 7, 109, 171, 0,
                       20);
        UiKit.drawCounter(g, Game.player.getAttackPower(), 209, 114, 2, 1);
        UiKit.drawCounter(g, Game.player.getDefensePower(), 209, 129, 2, 1);
        UiKit.drawCounter(g, Game.player.effectivePower(), 209, 144, 2, 1);
        UiKit.drawCounter(g, Game.player.effectiveStrength(), 209, 159, 2, 1);
        UiKit.drawCounter(g, Game.player.getHitChance(), 209, 174, 2, 1);

        // money
        UiKit.drawBoxBorder(g, 147, 191, 67, 9, 655364, 4553113);
        UiKit.drawCounter(g, Game.player.gold, 211, 192, 0, 1);
        uiKit.drawAnim3Frame(g, 132, 190);
    }

    private void drawSelectedCursor(Graphics g, int cx, int cy) {
        // Cursor drawing for tab 1 in three modes. In the bag grid it works like
        // drawCursorHighlight. In a list it frames the row at a 26-pixel pitch counted from
        // scrollOffset. On the equipment row it frames slot equipCursor at a 38-pixel pitch, or
        // the header when subTab is above -2.
        if (cursor > -1 && subTab == -1) {
            hoverIndex = cursor + 3;
            int slot = cursor;
            if (slot >= 24) {
                slot = slot % 6 + 18;
            }
            int hx = cx + slot % 6 * 19;
            int hy = cy + slot / 6 * 19;
            animateCursor(hx, hy);
            if (optionCount < 1
                && menuState <= 1) {
                drawHighlightBox(g, cursorX, cursorY, 20, 20);
            }
            if (menuState == 1) {
                int pageOffset = cursor >= 24 ? cursor / 6 : 3;
                int selOffset = selectedItem - (pageOffset - 3) * 6;
                int rowOffset = selOffset / 6;
                if (rowOffset > -1 && rowOffset < 4) {
                    uiKit.drawCorners(g, selOffset % 6 * 19 + gridX,
                                   gridY + selOffset / 6 * 19, 20, 20);
                }
            } else if (menuState > 1) {
                drawHighlightBox(g, hx, hy, 20, 20);
            }
        } else if (cursor > -1 && subTab > -1) {
            // In list mode hoverIndex is the list index itself, with no offset of 3.
            hoverIndex = cursor;
            drawHighlightBox(g, cx, cy + (cursor - scrollOffset) * 26,
                                   132, 24);
        } else {
            hoverIndex = -1;
            if (active) {
                if (subTab > -2) {
                    drawHighlightBox(g, cx + 40, cy - 19, 63, 18);
                } else if (equipCursor > -1) {
                    hoverIndex = equipCursor;
                    drawHighlightBox(g, cx + 12 + equipCursor % 5 * 38, cy - 46, 20, 20);
                }
            }
        }
    }

    // =====================================================================
    //  Drawing helpers
    // =====================================================================

    private void drawSkillList(Graphics g, int x, int y, int itemW, int itemH) {
        // Draws the rows of the recipe list from scrollOffset for visibleRows() rows at a 20-pixel
        // pitch. The cursor row is drawn 3 pixels higher and in text colour 5. Each recipe shows
        // text row Item.indexes[row], plus a mark icon when its slotMarks entry is not 0. The
        // arrow beside the cursor is hidden while actionPending is set.
        int textX = x + 5;
        TileLayer.resetClip(g);
        g.setFont(Game.font);
        for (int row = scrollOffset; row < scrollOffset + visibleRows(); row++) {
            TileLayer.setClipRect(g, x, y - 3, itemW, itemH + 3);
            int slotColor;
            int rowY;
            if (row == cursor) {
                rowY = (cursor - scrollOffset) * 20 + y - 3;
                g.setColor(1654360);
                g.fillRect(x + 3, rowY - 1, itemW - 6, 1);
                drawFrame(g, x, rowY, itemW, 25, 1654360);
                g.setColor(15896064);
                slotColor = 5;
            } else {
                rowY = y + (row - scrollOffset) * 20;
                drawFrame(g, x, rowY, itemW, 25, 1654360);
                g.setColor(16777159);
                slotColor = 2;
            }
            if (row > -1 && subTab > -1 && row < Item.unitIds[subTab].length) {
                int compId = Item.unitIds[subTab][row] / 1000;
                int subId = Item.unitIds[subTab][row] % 1000;
                if (GameSession.slotMarks[subTab][row] != 0) {
                    uiKit.drawAnim0Frame10(g, x + 3, rowY + 4);
                }
                TileLayer.setClipRect(g, x, y - 3, itemW, itemH + 3);
                if (Item.slotStates[subTab][row] > 0) {
                    new StringBuffer().append(Item.getName(compId, subId))
                                .append("(x").append(Item.slotStates[subTab][row]).append(")").toString();
                }
                uiKit.drawGlyphsAligned(g,
                               Game.getDataRow(Item.indexes[row]),
                               slotColor,
                               x,
                               rowY,
                               itemW,
                               25, 3, true);
            }
        }
        if (cursor > -1) {
            // The arrow follows the cursor's row relative to the top of the window.
            int arrowY = (cursor - scrollOffset) * 20 + y;
            if (!actionPending) {
                uiKit.drawTab(g, textX, arrowY, true);
            }
        }
    }

    private void drawHint(Graphics g) {
        // The image is loaded once into renderer.alertImage and then reused on every frame where
        // flagA is not 1.
        if (Game.flagA != 1) {
            if (renderer.alertImage == null) {
                renderer.alertImage = Game.openSpriteSheet("/zhe.png");
            }
            TileLayer.resetClip(g);
            g.drawImage(renderer.alertImage, 105, 126, 20);
        }
    }

    private void drawHighlightBox(Graphics g, int x, int y, int w, int h) {
        // The corners sit one pixel outside the box. The alternate style is used once the sliding
        // cursor has arrived.
        int bx = x - 1;
        int by = y - 1;
        if (cursorArrived) {
            uiKit.drawCornersAlt(g, bx, by, w, h);
        } else {
            uiKit.drawCorners(g, bx, by, w, h);
        }
    }

    private void drawCostList(Graphics g) {
        // Draws the option popup while optionCount is set; a handler clears optionCount when a row
        // is chosen. Rows are 16 pixels tall and show the text rows named in column 0 of
        // optionTable. Three rows give a height of 68 and a top of (240 - 68) / 2 = 86.
        if (optionCount < 1 || subCursor < 0) {
            return;
        }
        int height = optionCount * 16 + 20;
        int boxY = 240 - height >> 1;

        // dialog background
        uiKit.drawStyledFrame(g, 2, 132, boxY, 55, height, 4553113);

        TileLayer.resetClip(g);

        // option rows
        for (int i = 0; i < optionCount; i++) {
            int textColor;
            if (i == subCursor) {
                g.setColor(253312600);
                g.fillRect(138, boxY + 10 + i * 16, 43, 16);
                textColor = 5;
            } else {
                textColor = 2;
            }
            uiKit.drawGlyphsAligned(g, Game.getDataRow(optionTable[i][0]),
                           textColor, 138, boxY + 10 + i * 16,
                           43, 16, 3, true);
        }
        uiKit.drawTab(g, 178, boxY + 14 + subCursor * 16, false);
    }

    private void drawInventoryPage(Graphics g, int x, int y) {
        // Draws the 24 visible bag cells. Once the cursor passes row 3, the page starts three rows
        // above the cursor's row: cursor 40 is row 6, so drawing starts at slot 18.
        int rows = cursor / 6;
        int startIdx;
        if (rows > 3) {
            startIdx = (rows - 3) * 6;
        } else {
            startIdx = 0;
        }

        for (int i = 0; i < 24; i++) {
            if (Game.player.bagItemAt(startIdx) != null) {
                short gfxId = Game.player.bagItemAt(startIdx).price;
                int slotX = x + i % 6 * 19;
                int slotY = y + i / 6 * 19;
                renderer.drawIconStrip(g, gfxId, slotX, slotY, Game.player.bagItemAt(startIdx).typeId);
                // Counts below 10 get a 0 drawn one digit (5 pixels) to the left, so 7 appears as
                // "07".
                if (Game.player.bagItemAt(startIdx).health < 10) {
                    UiKit.drawCounter(g, 0, slotX + 19 - 5 + 1, slotY + 11, 0, 1);
                }
                UiKit.drawCounter(g, Game.player.bagItemAt(startIdx).health, slotX + 19, slotY + 11, 0, 1);
            }
            startIdx++;
        }
    }

    private static int getPrereqSkill(int targetSkill) {
        // Skill.skillTargets holds the required skill, or -1 for none. It counts only while the
        // player's level in that skill is below 1.
        if (Skill.skillTargets[targetSkill] > -1) {
            if (Game.player.skillLevels[Skill.skillTargets[targetSkill]] < 1) {
                return Skill.skillTargets[targetSkill];
            }
        }
        return -1;
    }

    private void drawContent(Graphics g) {
        // Popup-only rendering for the pickup flow started by pickUpItem; render() reaches it when
        // Game.actionPending is set.
        if (showResultPending) {
            handleResultDialog();
        }
        uiKit.updateAndDraw(g);
    }

    private void drawSelectedItemTooltip(int x, int y, int w, int h) {
        // Shop buy tooltip. It only covers cursors inside the shop list, and is rebuilt only on
        // needsRedraw with enhancement level 0.
        if (cursor == -1) {
            return;
        }
        if (cursor >= itemCount) {
            return;
        }
        int tipX = x + 2;
        int tipY = y + 2;
        if (needsRedraw) {
            needsRedraw = false;
            int typeId = shopItems[cursor] / 1000;
            int level = shopItems[cursor] % 1000;
            showItemTooltip(typeId, level, 0, tipX, tipY,
                                  w, h);
        }
    }

    private void drawInlayScreen(Graphics g) {
        // The tooltip panel goes to the top (49) or the bottom (149) of the screen, away from the
        // cursor. In a list the test is whether the cursor is below the first visible row; in the
        // grid, whether it is past slot 6.
        int panelY = subTab > -1 ? (cursor - scrollOffset > 0 ? 49 : 149) : (cursor > 6 ? 49 : 149);
        uiKit.drawEdged(g, 108, 53, 104, 40);
        UiKit.drawBoxBorder(g, 110, 67, 100, 24, 655364, 16444329);
        uiKit.drawTextRow(g, 8, 160, 54, 0, 17);
        drawSlotWithIcon(g, 113, 70, 0, 0);
        drawSlotWithIcon(g, 151, 70, 1, 1);
        drawSlotWithIcon(g, 189, 70, 2, 2);
        UiKit.drawBoxBorder(g, 98, 112, 119, 81, 655364, 4553113);
        UiKit.drawBoxBorder(g, 218, 112, 7, 81, 655364, 4553113);
        UiKit.drawBoxBorder(g, 130, 96, 61, 15, 655364, 1654360);
        UiKit.drawBoxBorder(g, 145, 206, 30, 9, 16777215, 1654360);
        uiKit.drawTextRow(g, 9, 160, 98, 0, 17);
        drawSlotGrid(g, 101, 115);
        mainPanel.draw(g, 220, 114, cursor / 6);
        // The position counter is 1-based, with 0 while the cursor is off the grid, and bagSize as
        // the second value.
        UiKit.drawCounter(g, cursor < 0 ? 0 : cursor + 1, 157, 207, 0, 1);
        UiKit.drawCounter(g, GameSession.bagSize, 157, 207, 0, 2);
        if (!showSubMenu) {
            drawSelectedCursor(g, 101, 115);
        }
        if (showSubMenu) {
            drawDialogBackground(g, 118, 58);
            drawSelectedSlot(g, 107, 140);
        } else if (menuState != 29 && menuState != 26 && menuState != 28 && menuState != 27) {
            drawEquipPanel(g, 83, panelY, 154, 57);
        }
        if (priceVisible) {
            UiKit.drawBoxBorder(g, 93, 274, 52, 9, 7287808, 7287808);
            UiKit.drawCounter(g, Game.player.gold, 142, 275, 0, 1);
            uiKit.drawAnim3Frame(g, 80, 270);
        }
        drawCostList(g);
        if (menuState == 9) {
            drawOptionDialog(g, 9, sellCount, new int[]{23, 22}, confirmed ? 0 : 1);
        } else if (menuState == 19) {
            drawPromptA(g);
        } else if (menuState == 3) {
            drawPromptB(g);
        } else if (menuState == 26 || menuState == 29 || menuState == 28 || menuState == 27) {
            if (showResultPending) {
                handleResultDialog();
            }
            uiKit.updateAndDraw(g);
            if (!hasPending) {
                menuState = 0;
            }
        }
    }

    private void drawPageGrid(Graphics g, int x, int y) {
        // Same page grid as drawSlotGrid, but the cells are filled with the shop's items by
        // drawInventoryGrid.
        gridX = x - 1;
        gridY = y - 1;
        TileLayer.setClipRect(g, x, y, 132, 75);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 6; col++) {
                uiKit.drawBevel(g, x + col * 19, y + row * 19, 18, 18);
            }
        }
        drawInventoryGrid(g, x + 1, y + 1);
    }

    private static void applySkillPreset(int skillIdx) {
        // Fills the shared static optionTable, where each row is [text id of the label, next
        // menuState], and sets optionCount. Preset 7, for example, is a sell row leading to state
        // 9 and a row leading back to state 0. Most presets end with that text-16 row. Presets 9
        // and 10 only set the count and keep the rows left by the previous preset.
        switch (skillIdx) {
            case 1:
                optionTable[0][0] = 12;
                optionTable[0][1] = 11;
                optionTable[1][0] = 11;
                optionTable[1][1] = 7;
                optionTable[2][0] = 13;
                optionTable[2][1] = 3;
                optionTable[3][0] = 16;
                optionTable[3][1] = 0;
                optionCount = 4;
                break;
            case 2:
                optionTable[0][0] = 8;
                optionTable[0][1] = 5;
                optionTable[1][0] = 19;
                optionTable[1][1] = 26;
                optionTable[2][0] = 20;
                optionTable[2][1] = 29;
                optionTable[3][0] = 13;
                optionTable[3][1] = 3;
                optionTable[4][0] = 16;
                optionTable[4][1] = 0;
                optionCount = 5;
                break;
            case 3:
                optionTable[0][0] = 14;
                optionTable[0][1] = 16;
                optionTable[1][0] = 11;
                optionTable[1][1] = 7;
                optionTable[2][0] = 16;
                optionTable[2][1] = 0;
                optionCount = 3;
                break;
            case 4:
                optionTable[0][0] = 14;
                optionTable[0][1] = 16;
                optionTable[1][0] = 16;
                optionTable[1][1] = 0;
                optionCount = 2;
                break;
            case 5:
                optionTable[0][0] = 11;
                optionTable[0][1] = 7;
                optionTable[1][0] = 16;
                optionTable[1][1] = 0;
                optionCount = 2;
                break;
            case 6:
                optionTable[0][0] = 16;
                optionTable[0][1] = 0;
                optionCount = 1;
                break;
            case 7:
                optionTable[0][0] = 18;
                optionTable[0][1] = 9;
                optionTable[1][0] = 16;
                optionTable[1][1] = 0;
                optionCount = 2;
                break;
            case 8:
                optionTable[0][0] = 17;
                optionTable[0][1] = 10;
                optionTable[1][0] = 16;
                optionTable[1][1] = 0;
                optionCount = 2;
                break;
            case 9:
                optionCount = 3;
                break;
            case 10:
                optionCount = 2;
                break;
            case 11:
                optionTable[0][0] = 13;
                optionTable[0][1] = 3;
                optionTable[1][0] = 16;
                optionTable[1][1] = 0;
                optionCount = 2;
                break;
            case 12:
                optionTable[0][0] = 19;
                optionTable[0][1] = 27;
                optionTable[1][0] = 13;
                optionTable[1][1] = 3;
                optionTable[2][0] = 16;
                optionTable[2][1] = 0;
                optionCount = 3;
                break;
            case 13:
                optionTable[0][0] = 12;
                optionTable[0][1] = 11;
                optionTable[1][0] = 13;
                optionTable[1][1] = 3;
                optionTable[2][0] = 16;
                optionTable[2][1] = 0;
                optionCount = 3;
                break;
            case 14:
                optionTable[0][0] = 20;
                optionTable[0][1] = 28;
                optionTable[1][0] = 13;
                optionTable[1][1] = 3;
                optionTable[2][0] = 16;
                optionTable[2][1] = 0;
                optionCount = 3;
                break;
            case 15:
                optionTable[0][0] = 8;
                optionTable[0][1] = 5;
                optionTable[1][0] = 19;
                optionTable[1][1] = 26;
                optionTable[2][0] = 20;
                optionTable[2][1] = 29;
                optionTable[3][0] = 10;
                optionTable[3][1] = 19;
                optionTable[4][0] = 16;
                optionTable[4][1] = 0;
                optionCount = 5;
                break;
            case 16:
                optionTable[0][0] = 19;
                optionTable[0][1] = 26;
                optionTable[1][0] = 20;
                optionTable[1][1] = 29;
                optionTable[2][0] = 16;
                optionTable[2][1] = 0;
                optionCount = 3;
                break;
            default:
                break;
        }
    }

    private void drawStatus(Graphics g) {
        int panelX;
        // The tooltip box goes to y 49 for nodes on rows 2 and 3 (cursor above 5) and to y 149 for
        // the top rows, leaving the selected node visible. The name panelX stands for this
        // vertical position.
        if (cursor > 5) {
            panelX = 49;
        } else {
            panelX = 149;
        }
        updateHasCosts();

        // The skill tooltip is rebuilt only on needsRedraw. It shows the name, level out of 9,
        // cost and cooldown for active skills, and a note for active or passive. A heading follows
        // for next level (unlearned), top level (above 8) or current level, then the description.
        // Its side text is Skill.valueAt for skillId + 1 at the current level, or at level 1 while
        // unlearned.
        if (needsRedraw
            && cursor > -1) {
            needsRedraw = false;
            int skillId = skillTable[subTab][cursor];
            int isActive = skillActive[subTab][cursor] == 1 ? 1 : 0;
            new String();
            tipText = "";
            tipText = new StringBuffer().append(tipText).append(Skill.skillNames[skillId]).toString();
            tipText = new StringBuffer().append(tipText).append("`sR`c0aa90a")
                      .append(Game.player.skillLevels[skillId]).append("/").append(9).append("`d")
                      .toString();
            if (isActive != 0) {
                tipText = new StringBuffer().append(tipText).append("\n\u6d88\u8017`c0aa90a")
                          .append(Game.player.skillType(skillId)).append("`d").toString();
                tipText = new StringBuffer().append(tipText).append("\t\u51b7\u5374`c0aa90a")
                          .append(Game.player.skillCooldownSeconds(skillId)).append("\u79d2")
                          .append("`d").toString();
                tipText = new StringBuffer().append(tipText)
                          .append("\n`cff0000\u4e3b\u52a8\u6280\uff0c\u53ef\u4ee5\u8bbe\u7f6e\u5230\u5feb\u6377\u680f`d")
                          .toString();
            } else {
                tipText = new StringBuffer().append(tipText)
                          .append("\n`cff0000\u88ab\u52a8\u6280\uff0c\u4e0d\u80fd\u8bbe\u7f6e\u5230\u5feb\u6377\u680f`d")
                          .toString();
            }
            String levelDesc;
            if (Game.player.skillLevels[skillId] < 1) {
                tipText = new StringBuffer().append(tipText).append("\n`cff0000\u4e0b\u4e00\u7ea7\uff1a`d\n").toString();
                levelDesc = new StringBuffer().append("").append(Skill.valueAt(skillId + 1, 1)).toString();
            } else {
                if (Game.player.skillLevels[skillId] > 8) {
                    tipText = new StringBuffer().append(tipText).append("\n`ceb9745\u6700\u9ad8\u7ea7\uff1a`d\n").toString();
                } else {
                    tipText = new StringBuffer().append(tipText).append("\n\u5f53\u524d\u7b49\u7ea7\uff1a`d\n").toString();
                }
                levelDesc = new StringBuffer().append("").append(Skill.valueAt(skillId + 1, Game.player.skillLevels[skillId])).toString();
            }
            tipText = new StringBuffer().append(tipText).append(Skill.skillDescriptions[skillId]).toString();
            UiKit.showChoiceBox(null, tipText, levelDesc, 88, panelX + 5,
                           144, 46, 0, false);
        }

        // draw tree background
        uiKit.drawNestedFrame(g, 97, 58, 125, 137, -12224103);
        uiKit.drawArrowPair(g, 159, 126, 18, false, false);
        uiKit.drawArrowPair(g, 102, 63, 19, false, false);
        uiKit.drawArrowPair(g, 102, 190, 19, false, true);
        uiKit.drawArrowPair(g, 217, 63, 19, true, false);
        uiKit.drawArrowPair(g, 217, 190, 19, true, true);
        drawSkillGrid(g, 117, 66, subTab != 1 ? 0 : 1);

        if (dialogOpen) {
            uiKit.updateAndDraw(g);
        } else {
            if (cursor > -1) {
                uiKit.drawMarker(g, 83, panelX, 154, 0);
                uiKit.updateAndDraw(g);
            }
            // The cost dialog text turns red when the next level costs more than the player's
            // gold.
            if (menuState == 2) {
                int skillId = skillTable[subTab][cursor];
                int cost = Skill.discountedCost(skillId,
                                                   Game.player.skillLevels[skillId] + 1);
                String costStr = new StringBuffer().append("\u8d39\u7528\uff1a").append(cost).toString();
                drawTextDialog(g, costStr,
                                new int[]{23, 22},
                                confirmed ? 0 : 1, cost > Game.player.gold ? 16711680 : -1);
            }
            if (showSubMenu) {
                drawDialogBackground(g, 118, 62);
                drawSelectedSlot(g, 107, 142);
            }
            drawCostList(g);
        }
    }

    private void drawInventoryGrid(Graphics g, int x, int y) {
        // Shop counterpart of drawInventoryPage. It scrolls the same way, skips indices outside
        // shopItems, and uses Item.getCost of each packed id as the icon index.
        int rows = cursor / 6;
        int startIdx;
        if (rows > 3) {
            startIdx = (rows - 3) * 6;
        } else {
            startIdx = 0;
        }
        for (int i = 0; i < 24; i++) {
            if (startIdx < shopItems.length
                && startIdx > -1) {
                short itemId = shopItems[startIdx];
                int slotX = x + i % 6 * 19;
                int slotY = y + i / 6 * 19;
                renderer.drawIconStrip(g, Item.getCost(itemId / 1000,
                                                          itemId % 1000), slotX, slotY, itemId / 1000);
            }
            startIdx++;
        }
    }

    private void drawSystemMenu(Graphics g) {
        TileLayer.resetClip(g);
        int itemH = GfxUtil.fontHeight;
        // The list height is (fontHeight + 3) * 5 - 3 + 30, so a 12-pixel font gives 102 and a top
        // of 69.
        int menuH = (itemH + 3) * levels.length - 3 + 30;
        int menuY = 240 - menuH >> 1;
        if (menuState == 8) {
            int boxW = Game.glyphWidth * 8 + 20;
            uiKit.drawStyledFrame(g, 2, 320 - boxW >> 1, 79, boxW, 82, 4553113);
            TileLayer.resetClip(g);
            g.setColor(16777215);
            g.setFont(Game.font);
            g.drawString(Game.texts[6], 160, 106, 33);
            uiKit.drawStrengthMeter(g, 160, 122, 1);
        } else if (menuState == 13) {
            drawTextDialog(g, Game.texts[36], new int[]{23, 22}, confirmed ? 0 : 1, -1);
        } else if (menuState == 14) {
            drawTextDialog(g, Game.texts[17], new int[]{23, 22}, confirmed ? 0 : 1, -1);
        } else {
            uiKit.drawStyledFrame(g, 2, 118, menuY, 84, menuH, 4553113);
            for (int row = 0; row < levels.length; row++) {
                int rowY = (itemH + 3) * row + menuY + 15;
                TileLayer.resetClip(g);
                int textColor;
                if (tab == row) {
                    textColor = 5;
                    g.setColor(253312600);
                    g.fillRect(123, rowY - 2, 74, itemH + 4);
                    g.setColor(0);
                    g.drawRect(123, rowY - 2, 73, itemH + 3);
                    g.setColor(16777215);
                    g.drawRect(124, rowY - 1, 71, itemH + 1);
                } else {
                    textColor = 2;
                }
                // Row 0 is always drawn in text colour 1, even when it is selected.
                if (row == 0) {
                    textColor = 1;
                }
                uiKit.drawGlyphsAligned(g, Game.getDataRow(levels[row]), textColor, 118, rowY, 84, itemH, 3, true);
            }
        }
    }

    private static boolean isSkillUnlockable(int targetSkill) {
        // A skill can rise while below level 9, the top level that drawStatus shows as "/9".
        if (Game.player.skillLevels[targetSkill] < 9) {
            return true;
        }
        return false;
    }

    // =====================================================================
    //  Effect name mapping
    // =====================================================================

    public static String getEffectName(int effectType) {
        // Maps an effect id to its display name. Several ids share a name: 1 and 18, 2 and 19, 6,
        // 14 and 17, 24, 26 and 28, and 25, 27 and 29. Any id not listed returns null.
        String name;
        switch (effectType) {
            case 1:
            case 18:
                name = "\u653b\u51fb";
                break;
            case 2:
            case 19:
                name = "\u9632\u5fa1";
                break;
            case 3:
                name = "\u4f53\u529b";
                break;
            case 4:
                name = "\u529b\u91cf";
                break;
            case 5:
                name = "\u654f\u6377";
                break;
            case 6:
            case 14:
            case 17:
                name = "\u751f\u547d";
                break;
            case 8:     // critical rate
                name = "\u66b4\u51fb\u7387";
                break;
            case 9:     // critical damage
                name = "\u66b4\u51fb\u529b";
                break;
            case 10:    // lifesteal
                name = "\u5438\u8840";
                break;
            case 11:    // dodge
                name = "\u95ea\u907f";
                break;
            case 12:    // hit rate
                name = "\u547d\u4e2d";
                break;
            case 13:    // money
                name = "\u94f6\u4e24";
                break;
            case 15:    // energy regen
                name = "\u7cbe\u529b\u56de\u590d";
                break;
            case 16:    // experience
                name = "\u7ecf\u9a8c";
                break;
            case 20:    // poison
                name = "\u4e2d\u6bd2";
                break;
            case 21:    // stun
                name = "\u51fb\u6655";
                break;
            case 22:    // damage reduction
                name = "\u4f24\u5bb3\u51cf\u514d";
                break;
            case 23:    // damage over time
                name = "\u6301\u7eed\u4f24\u5bb3";
                break;
            case 24:    // life recovery
            case 26:
            case 28:
                name = "\u6062\u590d\u751f\u547d";
                break;
            case 25:
            case 27:
            case 29:
                name = "\u6062\u590d\u6597\u6c14";
                break;
            case 30:    // luck
                name = "\u5e78\u8fd0";
                break;
            case 41:    // capture
                name = "\u8bf1\u6355";
                break;
            default:
                name = null;
                break;
        }
        return name;
    }

    private void selectSkillState() {
        // Chooses the popup for a skill node. A learned skill below the top level gets preset 3
        // (learn, shortcut, back) if active, or preset 4 (learn, back) if passive. An unlearned
        // skill also gets preset 4, so it cannot be put on a shortcut yet. A maxed active skill
        // gets preset 5 (shortcut, back), and a maxed passive skill only preset 6 (back).
        int skillId = skillTable[subTab][cursor];
        int isActive = skillActive[subTab][cursor] == 1 ? 1 : 0;
        boolean canUnlock = isSkillUnlockable(skillId);
        if (Game.player.skillLevels[skillId] > 0
            && canUnlock) {
            if (isActive != 0) {
                applySkillPreset(3);
            } else {
                applySkillPreset(4);
            }
            menuState = 15;
            return;
        }
        if (Game.player.skillLevels[skillId] < 1
            && canUnlock) {
            applySkillPreset(4);
            menuState = 15;
        } else if (Game.player.skillLevels[skillId] > 0
                           && !canUnlock
                           && isActive != 0) {
            applySkillPreset(5);
            menuState = 15;
        } else {
            applySkillPreset(6);
            menuState = 15;
        }
    }

    // =====================================================================
    //  Map screen
    // =====================================================================

    private void drawEquipmentScreen(Graphics g) {
        // Draws the map picked by Game.mapCols in equipData. Cells are 24 pixels wide at a
        // 26-pixel pitch, offset by the scroll position. Markers are placed by cell index, at
        // column index % cols and row index / cols.
        int panelW = this.panelWidth;
        int panelH = this.panelHeight;

        // draw slot panel frame
        uiKit.drawStyledFrame(g, 2, 72, 18, 176, 204, 4553113);
        TileLayer.setClipRect(g, 72, 18, 176, 204);
        g.setColor(1654360);
        g.fillRect(92, 48, panelW, panelH);
        drawImageAt(g, 92, 23, 156, GfxUtil.fontHeight);
        TileLayer.setClipRect(g, 92, 48, panelW, panelH);
        int tabIdx = Game.mapCols;
        byte cols = equipData[tabIdx][0];
        byte rows = equipData[tabIdx][1];
        byte idx = this.pageIndex;
        int baseX = scrollX + 20;
        int baseY = scrollY + 30;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // The cell bytes start at pageIndex, stored by loadEquipmentData, and are read row
                // by row; -1 leaves the cell undrawn.
                byte bits = equipData[tabIdx][row * cols + idx + col];
                if (bits == -1) {
                    continue;
                }
                int cx = col * 26 + (baseX + 72);
                int cy = row * 26 + (baseY + 18);
                drawSlotFrame(g, cx, cy, 24, 24, 16777215);
                for (int b = 0; b < 4; b++) {
                    // Bits 0 and 2 open a gap in the top and left edges. Bits 3 and 1 draw a
                    // bridge across the 2-pixel gap to the right and downward cells. Bits 12 means
                    // bits 2 and 3, a cell open to the left and the right.
                    if ((1 << b & bits) != 0) {
                        if (b == 0) {
                            g.setColor(16777215);
                            g.fillRect(cx + 8, cy, 8, 2);
                        } else if (b == 2) {
                            g.setColor(16777215);
                            g.fillRect(cx, cy + 8, 2, 8);
                        } else if (b == 3) {
                            g.setColor(0);
                            g.fillRect(cx + 24, cy + 7, 2, 10);
                            g.setColor(16777215);
                            g.fillRect(cx + 22, cy + 8, 4, 8);
                        } else if (b == 1) {
                            g.setColor(0);
                            g.fillRect(cx + 7, cy + 24, 10, 2);
                            g.setColor(16777215);
                            g.fillRect(cx + 8, cy + 22, 8, 4);
                        }
                    }
                }
            }
        }
        if (slotXs != null) {
            for (int i = 0; i < slotXs.length; i++) {
                byte slot = slotXs[i];
                int sx = baseX + 8 + 72 + slot % cols * 26;
                int sy = slot / cols * 26 + (baseY + 8 + 18);
                renderer.drawMapImage(g, 2, sx, sy);
            }
        }

        // The player marker uses image 0 at playerCell and Game.heroX uses image 1; both are
        // converted from cell index to grid position like the markers in slotXs.
        int curX = baseX + 8 + 72 + playerCell % cols * 26;
        int curY = baseY + 8 + 18 + playerCell / cols * 26;
        renderer.drawMapImage(g, 0, curX, curY);

        int tgtX = baseX + 8 + 72 + Game.heroX
                         % cols * 26;
        int tgtY = baseY + 8 + 18 + Game.heroX
                         / cols * 26;
        renderer.drawMapImage(g, 1, tgtX, tgtY);

        // scroll indicators
        if (canScrollY
            && scrollY < margin) {
            uiKit.drawButton(g, 155, 37, true, false, true);
        }
        if (canScrollY
            && scrollY > this.panelHeight - contentHeight + margin) {
            uiKit.drawButton(g, 155, panelH + 48 + 11,
                           true, true, true);
        }
        if (canScrollX
            && scrollX < margin) {
            uiKit.drawButton(g, 90,
                           (panelH >> 1) + 48 - 5,
                           false, true, true);
        }
        if (canScrollX
            && scrollX > this.panelWidth - contentWidth + margin) {
            uiKit.drawButton(g, panelW + 92 + 2,
                           (panelH >> 1) + 48 - 5,
                           false, false, true);
        }

        // legend
        TileLayer.resetClip(g);
        renderer.drawMapImage(g, 0, 92, 178);
        GfxUtil.drawAlignedText(g, "\u4e3b\u57ce", 16777159, 16777215, 102, 170, 50, 20, 0, 3);
        renderer.drawMapImage(g, 1, 160, 178);
        GfxUtil.drawAlignedText(g, "\u8d75\u4e91", 16777159, 16777215, 170, 170, 50, 20, 0, 3);
        renderer.drawMapImage(g, 2, 92, 202);
        GfxUtil.drawAlignedText(g, "BOSS", 16777159, 16777215, 102, 194, 50, 20, 0, 3);
    }

    // =====================================================================
    //  Crafting / shop screens
    // =====================================================================

    private void drawHeroScreen(Graphics g) {
        // Tab 3 recipe screen. While the header is selected, blinkFrame steps through 0, 1 and 2
        // once every three frames.
        if (cursor == -1
            && active
            && Game.frameCount % 3 == 0) {
            if (blinkFrame > 1) {
                blinkFrame = 0;
            } else {
                blinkFrame++;
            }
        }
        UiKit.drawBoxBorder(g, 145, 206, 30, 9, 16777215, 1654360);
        if (subTab == 1) {
            subPanel.draw(g, 222, 62, cursor);
            UiKit.drawCounter(g, cursor < 0 ? 0 : cursor + 1, 200, 193,
                           0, 1);
            UiKit.drawCounter(g, subPanel.optionCount, 200, 193,
                           0, 2);
        } else {
            mainPanel.draw(g, 222, 55, cursor);
            UiKit.drawCounter(g, cursor < 0 ? 0 : cursor + 1, 157, 207,
                           0, 1);
            UiKit.drawCounter(g, mainPanel.optionCount, 157, 207,
                           0, 2);
        }
        drawSkillList(g, 94, 54, 123, 154);
        int tipY;
        // The tooltip sits at y 48 when the cursor is more than two rows below the top of the
        // window, and at 148 otherwise.
        if (cursor - scrollOffset > 2) {
            tipY = 48;
        } else {
            tipY = 148;
        }

        // menuState 20, set by updateCrafting, opens the recipe's material popup once and then
        // drops straight back to state 0.
        if (menuState == 20) {
            if (needsRedraw) {
                needsRedraw = false;
                if (cursor > -1
                    && subTab > -1
                    && cursor < Item.unitIds[subTab].length) {
                    drawOverlay(cursor);
                }
            }
            menuState = 0;
        } else if (!viewOnly) {
            if (needsRedraw) {
                needsRedraw = false;
                if (cursor > -1
                    && subTab > -1
                    && cursor < Item.unitIds[subTab].length) {
                    int groupId = Item.unitIds[subTab][cursor] / 1000;
                    int levelId = Item.unitIds[subTab][cursor] % 1000;
                    // Levels 9 to 16 preview at enhancement 5, matching what craftWeapon gives
                    // those recipes.
                    int extraParam = (levelId >= 9 && levelId <= 16) ? 5 : 0;
                    showItemTooltip(groupId, levelId, extraParam,
                                          88, tipY + 5, 144, 46);
                }
            }
            if (cursor > -1) {
                uiKit.drawMarker(g, 83, tipY, 154, 0);
            }
        }
        uiKit.updateAndDraw(g);
    }

    private void drawOverlay(int slotIdx) {
        // Lists each material of recipe row 0 as name with have/need. A shortage offers auto-buy
        // as dialog 4, with pendingAction 8 so that after the purchase handleResultDialog goes on
        // to craftWeapon. With enough materials it offers dialog 8. Needing 3 with 1 owned gives
        // pendingCount 2 and a cost of twice the unit price.
        int type = Item.unitIds[0][slotIdx] / 1000;
        int level = Item.unitIds[0][slotIdx] % 1000;
        short matCount = Item.getBonusCount(type, level);
        new String();
        String text;
        if (Item.slotStates[0][slotIdx] < 1) {
            text = "`sH\u6750\u6599\u4e0d\u8db3`d";
        } else {
            text = "`sH\u9700\u8981\u6d88\u8017\u6750\u6599`d";
        }
        for (int i = 0; i < matCount; i++) {
            int reagent = Item.getBonusValue(type, level, i);
            short need = Item.getBonusExtra(type, level, i);
            int have = Game.player.countItems(reagent / 1000, reagent % 1000);
            String line = new StringBuffer().append(text).append("\n\u9700\u8981:")
                   .append(Item.getNameById(reagent)).toString();
            text = new StringBuffer().append(line).append("\t`c15b62c")
                   .append(have).append("/").append(need).append("`d")
                   .toString();
            // These fields are set for each material that is short. After the loop, pendingItem,
            // pendingCount and cost describe the last short material, and that is what the
            // auto-buy dialog (id 4) buys.
            if (have < need) {
                pendingItem = reagent;
                pendingCount = need - have;
                cost = GameSession.packedStatScaled(pendingItem) * pendingCount;
            }
        }
        if (Item.slotStates[0][slotIdx] < 1) {
            String prompt = new StringBuffer().append(text).append("\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70`d\n`sH\u7ee7\u7eed\u6253\u9020?")
                   .toString();
            pendingAction = 8;
            UiKit.showScrollList(prompt, craftOptions, 156, 4, false);
        } else {
            UiKit.showScrollList(text, craftOptions, 156, 8, false);
        }
    }

    private void drawShopPanel(Graphics g) {
        // Standalone shop rendering, shown only while priceVisible is set. drawShopLayout also
        // runs the shop's input.
        if (!priceVisible) {
            return;
        }
        uiKit.drawFancyFrame(g, 72, 18, 176, 204);
        drawShopLayout(g);
    }

    private void handleResult() {
        // Runs the yes answer of the dialog-3 preview: pendingAction 1 enhances and 2 inlays.
        if (pendingAction == 1) {
            applyEnhanceResult();
        } else if (pendingAction == 2) {
            applyEmbedResult();
        }
    }

    private void drawShopLayout(Graphics g) {
        // On tab 4 priceVisible is false, so input comes from updateTabs instead of here.
        drawPanelPart(g);
        if (priceVisible) {
            updateShop();
        }
    }

    /**
     * Lays out the shop. The standalone shop (priceVisible) adds a buy/sell header whose arrows
     * blink while not active and a tooltip area at (83, 33, 154); tab 4 uses (98, 52, 127). Tab 1
     * shows the bag for selling and tab 0 the shop's items. After gold is drawn the method returns
     * while a dialog is open; otherwise the hint image, option popup and quantity dialogs follow.
     */
    private void drawPanelPart(Graphics g) {
        UiKit.drawBoxBorder(g, 98, 112, 119, 81, 655364, 4553113);
        UiKit.drawBoxBorder(g, 218, 112, 7, 81, 655364, 4553113);
        int panelX;
        int panelY;
        int panelW;
        if (priceVisible) {
            UiKit.drawBoxBorder(g, 130, 96, 61, 15, 655364, 1654360);
            boolean blinking = false;
            int blinkOffset;
            if (!active) {
                blinking = true;
                if (Game.frameCount % 3 == 0) {
                    // blinkFrame cycles 0, 1, 2 every three frames and pushes each arrow that many
                    // pixels outward.
                    if (blinkFrame > 1) {
                        blinkFrame = 0;
                    } else {
                        blinkFrame++;
                    }
                }
                blinkOffset = blinkFrame;
            } else {
                blinkOffset = 0;
            }
            uiKit.drawButton(g, 142
                           - blinkOffset, 99, false, true,
                           blinking);
            uiKit.drawButton(g, blinkOffset + 176, 99, false,
                           false, blinking);
            panelX = 83;
            panelY = 33;
            panelW = 154;
        } else {
            panelX = 98;
            panelY = 52;
            panelW = 127;
        }
        uiKit.drawMarker(g, panelX, panelY, panelW, 0);
        TileLayer.resetClip(g);
        UiKit.drawBoxBorder(g, 145, 206, 30, 9, 16777215, 1654360);
        if (tab == 1) {
            if (priceVisible) {
                uiKit.drawTextRow(g, 18, 160,
                               98, 0, 17);
            }
            drawSlotGrid(g, 101, 115);
            mainPanel.draw(g, 220, 114, cursor / 6);
            UiKit.drawCounter(g, cursor < 0 ? 0 : cursor + 1, 157, 207,
                           0, 1);
            UiKit.drawCounter(g, GameSession.bagSize, 157, 207,
                           0, 2);
            drawCursorHighlight(g, 101, 115);
            if (active
                && hoverIndex != -1
                && Game.player.itemAt(hoverIndex) != null
                && needsRedraw) {
                needsRedraw = false;
                drawItemTooltip(Game.player.itemAt(hoverIndex),
                                      panelX + 5, panelY + 5, panelW - 10, 46);
            }
        } else {
            if (priceVisible) {
                uiKit.drawTextRow(g, 17, 160,
                               98, 0, 17);
            }
            drawPageGrid(g, 101, 115);
            mainPanel.draw(g, 220, 114, cursor / 6);
            UiKit.drawCounter(g, cursor < 0 ? 0 : cursor + 1, 157, 207,
                           0, 1);
            UiKit.drawCounter(g, GameSession.bagSize, 157, 207,
                           0, 2);
            drawCursorHighlight(g, 101, 115);
            if (active) {
                drawSelectedItemTooltip(panelX + 5, panelY + 5,
                                       panelW - 10, 46);
            }
        }
        if (priceVisible) {
            // The header counter reads 1 of 2 on the buy side and 2 of 2 on the sell side.
            UiKit.drawCounter(g, tab == 1 ? 2 : 1, 102, 100, 0,
                           1);
            UiKit.drawCounter(g, 2, 102, 100, 0, 2);
        }
        uiKit.updateAndDraw(g);
        // While not active, the tooltip area holds a hint. It is rebuilt once per needsRedraw.
        if (!active && !dialogOpen && needsRedraw) {
            needsRedraw = false;
            new String();
            String hint = priceVisible
                    ? "`cff0000\u5de6\uff0c\u53f3`d\u952e\u6765\u9009\u62e9\u5207\u6362`cff0000\u4e70\u6216\u5356`d\u529f\u80fd\u3002"
                    : "`cff0000\u968f\u8eab\u5546\u5e97`d";
            panelX += 5;
            panelY += 5;
            panelW -= 10;
            UiKit.showInfoBox(null, hint, panelX,
                           panelY, panelW, 46, 0,
                           false);
        }
        UiKit.drawBoxBorder(g, 147, 194, 67, 9, 655364, 4553113);
        UiKit.drawCounter(g, Game.player.gold, 211, 195, 0, 1);
        uiKit.drawAnim3Frame(g, 132, 193);
        if (dialogOpen) {
            return;
        }
        if (cursor < 1
            && !dialogOpen
            && tab != 1) {
            drawHint(g);
        }
        drawCostList(g);
        if (menuState == 9) {
            drawOptionDialog(g, 9, sellCount,
                             new int[]{23, 22},
                             confirmed ? 0 : 1);
        } else if (menuState == 10) {
            drawOptionDialog(g, 10, quantity,
                             new int[]{23, 22},
                             confirmed ? 0 : 1);
        }
    }

    private void drawPromptA(Graphics g) {
        // Break-down prompt for menuState 19, using text 20; the first row is selected while
        // confirmed is true.
        String msg = Game.texts[20];
        drawTextDialog(g, msg, new int[]{23, 22},
                            confirmed ? 0 : 1, -1);
    }

    private void drawPromptB(Graphics g) {
        // Discard prompt for menuState 3, using text 3.
        String msg = Game.texts[3];
        drawTextDialog(g, msg, new int[]{23, 22},
                            confirmed ? 0 : 1, -1);
    }

    // =====================================================================
    //  Action handlers
    // =====================================================================

    private void applyEnhanceResult() {
        // Rolls the enhancement of the item at equipIndex. A roll from Game.randomInt(0, 100) that
        // is not above successRate raises its level; any higher roll lowers it. One stone is used
        // either way, and the save record is written before the result dialog appears. The
        // dialog's id is 16 for the pickup flow (resultFlag) and 15 otherwise, so closing it ends
        // in cancelAction or resetAfterAction.
        Item item = Game.player.itemAt(equipIndex);
        int rate = this.successRate;
        if (Game.randomInt(0, 100) <= rate) {
            item.advanceTimer();
            confirmed = true;
        } else {
            item.decrementTimer();
            confirmed = false;
        }
        // A worn piece's new level counts at once, as equipping recomputes the stats.
        Game.player.recalcStats();
        // If the stone was picked from the bag (state 27), one stone is taken off that exact bag
        // slot, which is cleared at 0. Otherwise one stone of the pending id is removed by type
        // and level.
        if (menuState == 27) {
            Item stone = Game.player.bagItemAt(selectedItem);
            stone.setHealth(stone.health - 1);
            if (stone.health < 1) {
                Game.player.removeItem(selectedItem);
            }
        } else {
            Game.player.consumeItems(pendingItem / 1000,
                             pendingItem % 1000, 1);
        }
        Game.saveRecordStore(Game.saveSlotName);
        String msg;
        if (confirmed) {
            msg = "`sH\u606d\u559c\u60a8!\n`sH\u5f3a\u5316\u6210\u529f!";
        } else {
            msg = "`sH\u592a\u9057\u61be\u4e86!\n`sH\u5f3a\u5316\u5931\u8d25!";
        }
        UiKit.showScrollList(msg, null, 156, resultFlag ? 16 : 15, false);
    }

    private void drawMainMenu(Graphics g) {
        // Draws the frame and the tab bar, then the screen of the current tab; values outside 0 to
        // 5 draw only the frame.
        uiKit.drawFancyFrame(g, 72, 18, 176, 204);
        drawTabBar(g);
        switch (tab) {
            case 0:
                drawEnhanceScreen(g);
                break;
            case 1:
                drawInlayScreen(g);
                break;
            case 2:
                drawStatus(g);
                break;
            case 3:
                drawHeroScreen(g);
                break;
            case 4:
                drawShopLayout(g);
                break;
            case 5:
                drawSystemMenu(g);
                break;
            default:
                break;
        }
    }

    private void applyEmbedResult() {
        // Inlay always succeeds. setUnitSpeed stores pendingItem as the item's socket gem, the
        // speed field that the tooltips read. One gem is used, from the picked bag slot in state
        // 28 or by id otherwise.
        GameSession.setUnitSpeed(pendingItem, Game.player.itemAt(equipIndex));
        Game.player.recalcStats();
        if (menuState == 28) {
            Item gem = Game.player.bagItemAt(selectedItem);
            gem.setHealth(gem.health - 1);
            if (gem.health < 1) {
                Game.player.removeItem(selectedItem);
            }
        } else {
            Game.player.consumeItems(pendingItem / 1000,
                             pendingItem % 1000, 1);
        }
        this.confirmed = true;
        if (this.confirmed) {
        }
        String msg = "`sH\u606d\u559c\u60a8!\n\u9576\u5d4c\u6210\u529f!";
        UiKit.showScrollList(msg, null, 156, resultFlag ? 16 : 15, false);
    }

    private void drawSubScreen(Graphics g) {
        drawSystemMenu(g);
    }

    private void resetAfterAction() {
        // Shared cleanup after a popup flow inside the menu. It clears the dialog and selection
        // flags, returns the cursor to selectedItem, rebuilds the tooltip and calls compactItems.
        // The stone-from-bag states 27 and 28 also drop back to browsing.
        dialogOpen = false;
        viewOnly = false;
        hasPending = false;
        selectingMode = false;
        selectPanelOpen = false;
        cursor = selectedItem;
        actionPending = false;
        UiKit.reset();
        needsRedraw = true;
        player.compactItems();
        if (menuState == 27
            || menuState == 28) {
            selectingMode = false;
            selectedItem = -1;
            menuState = 0;
        }
    }

    private void cancelAction() {
        // Cleanup for the pickup flow started by pickUpItem. Clearing Game.actionPending stops
        // render() from calling drawContent.
        resultFlag = false;
        Game.subMenuActive = false;
        Game.actionPending = false;
        UiKit.reset();
        needsRedraw = true;
        player.compactItems();
    }

    // =====================================================================
    //  Insufficient-funds feedback
    // =====================================================================

    private void showNotEnoughMoney() {
        // dialogOpen holds off updateBuy and updateSkills until the popup closes. Its id 10 leads
        // to PurchaseFlow.startPowerUp in handleMenuAction.
        dialogOpen = true;
        Game.clearCounters();
        UiKit.showScrollList("`sH\u60a8\u7684\u94f6\u4e24\u4e0d\u8db3!\n`sH\u5c31\u5dee\u4e00\u70b9\u4e86", null, 156,
                       10, false);
    }

    // =====================================================================
    //  Discount card dialog
    // =====================================================================

    private void showDiscountDialog() {
        // Dialog id 12 leads to PurchaseFlow.startDiscount in handleMenuAction.
        dialogOpen = true;
        Game.clearCounters();
        UiKit.showScrollList("`sH3\u6298\u5361\n`sH\u5b9e\u60e0\u591a\u591a!", null, 156,
                       12, false);
    }

    private static void clearItems() {
        shopItems = null;
    }

    // =====================================================================
    //  Public entry points
    // =====================================================================

    /** Caches the engine references. */
    public final void bindResources() {
        // Must run before any method that uses player, renderer or uiKit. Setting showPreview
        // false leaves the heading, gem description and cost lines out of both previews.
        renderer = Game.getInstance();
        player = Game.player;
        uiKit = Game.hud;
        showPreview = false;
    }

    /** Loads the shop item list from Item.skillTable[storeIndex]; prepends the discount card when the channel is 0. */
    public final void loadShopItems(int storeIndex) {
        // An index past the last shop list falls back to the last list.
        if (storeIndex >= Item.skillTable.length) {
            storeIndex = Item.skillTable.length - 1;
        }
        clearItems();
        // On channel 0 the discount card takes slot 0 and every shop item moves one place right.
        // Otherwise shopItems refers to the list in Item.skillTable itself.
        if (Game.flagA == 0) {
            shopItems = new short[Item.skillTable[storeIndex].length + 1];
            GfxUtil.resizeShortArray(shopItems, 0, 1);
            shopItems[0] = Item.discountCard;
            System.arraycopy(Item.skillTable[storeIndex], 0, shopItems, 1, Item.skillTable[storeIndex].length);
        } else {
            shopItems = Item.skillTable[storeIndex];
        }
        // itemCount bounds the cursor in updateBuy and drawSelectedItemTooltip.
        itemCount = (short) shopItems.length;
    }

    /** Main render dispatch. */
    public final void render(Graphics g) {
        // The flags are checked in priority order, so the tabbed menu wins over the map, the map
        // over the system menu, and the standalone shop is drawn only when none of the three is
        // set.
        if (Game.canAttack) {
            drawMainMenu(g);
        } else if (Game.canJump) {
            drawEquipmentScreen(g);
        } else if (Game.canMove) {
            drawSubScreen(g);
        } else if (forgeOpen) {
            drawShopPanel(g);
        } else if (Game.actionPending) {
            drawContent(g);
        }
    }

    /** Main input dispatch. */
    public final void update() {
        // The standalone shop and the popups take no input here. The shop is driven from
        // drawShopLayout, and popup answers arrive through handleMenuAction.
        if (Game.canAttack) {
            updateTabs();
        } else if (Game.canJump) {
            updateScroll();
        } else if (Game.canMove) {
            updateMenuState();
        }
    }

    /** Handles a looted item: enhance, inlay or forge prompt. */
    public final void pickUpItem(Unit unit, int itemIndex, boolean isNewFind) {
        // Handles a picked-up item from Item.shopIds. If compactItems() returns less than 1, a
        // message is shown and the flow ends. A new find only records pendingAction 17 and the
        // item. Otherwise the loot is hidden and its entry cleared. A type-4 item prompts to
        // enhance (dialog 5, levels above 6) or to inlay (dialog 6) the item at index 0, and is
        // also given to the bag. Any other type except 0 prompts to forge (dialog 7).
        if (Game.player.compactItems() < 1) {
            Game.layoutMessageText("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
            cancelAction();
        } else if (isNewFind) {
            resultFlag = true;
            pendingAction = 17;
            pendingItem = Item.shopIds[itemIndex];
            pendingCount = 1;
        } else {
            short lootItem = Item.shopIds[itemIndex];
            unit.hidden = true;
            unit.stats[0] = -1;
            // Clearing the entry and hiding the unit make sure the same loot cannot be picked up
            // twice.
            Item.shopIds[itemIndex] = -1;
            pendingItem = lootItem;
            // hoverIndex and with it equipIndex are set to 0, so the item at index 0 is the one
            // enhanced or inlaid.
            hoverIndex = 0;
            resultFlag = true;
            int group = lootItem / 1000;
            int type = lootItem % 1000;
            new String();
            String name = new StringBuffer().append("`sH\u83b7\u5f97")
                .append(Item.getName(group, type)).append("`d").toString();
            if (group != 0) {
                if (group == 4) {
                    equipIndex = hoverIndex;
                    if (type > 6) {
                        short itemLevel = Game.player.itemAt(hoverIndex).timer;
                        // Same rate rule as openEnhanceMenu: enhanceRate 6 on a +2 item gives 60 -
                        // 20 = 40%.
                        successRate = Item.enhanceRate(pendingItem) * 10 - itemLevel * 10;
                        if (Item.enhanceRate(pendingItem) == 100) {
                            successRate = 100;
                        }
                        if (successRate < 0) {
                            successRate = 0;
                        }
                        // An item above +9 only shows the name of the find, with no enhance
                        // question.
                        if (itemLevel > 9) {
                            UiKit.showScrollList(name, null, 156,
                                resultFlag ? 16 : 15,
                                false);
                        } else {
                            String enhancePrompt = new StringBuffer().append(name)
                                .append("\n\n`sH\u662f\u5426\u5f3a\u5316\u5f53\u524d\u6b66\u5668?").toString();
                            UiKit.showScrollList(enhancePrompt, yesNo, 156, 5, false);
                        }
                        player.tryGiveItemSimple(group, type, 1);
                    } else {
                        String inlayPrompt = new StringBuffer().append(name)
                            .append("\n\n`sH\u662f\u5426\u9576\u5d4c\u5f53\u524d\u6b66\u5668?").toString();
                        UiKit.showScrollList(inlayPrompt, yesNo, 156, 6, false);
                        player.tryGiveItemSimple(group, type, 1);
                    }
                } else {
                    String forgePrompt = new StringBuffer().append(name)
                        .append("\n\n`sH\u662f\u5426\u6253\u9020\u795e\u5668?").toString();
                    UiKit.showScrollList(forgePrompt, yesNo, 156, 7, false);
                    // markUnitSlot returns the recipe index that drawOverlay and craftWeapon use
                    // if the forge prompt is accepted.
                    selectedIndex = GameSession.markUnitSlot(lootItem);
                }
            }
        }
    }

    /** Dispatches the choice made in a popup dialog. */
    public final void handleMenuAction(int menuAction, int selectedOption) {
        // menuAction is the id this class passes as the fourth argument of UiKit.showScrollList.
        // selectedOption 0 is the first label, e.g. the first entry of yesNo.
        if (menuAction == 18) {
            // Dialog 18 is not opened by this class; its answer is passed straight to
            // Game.enterLevel.
            Game.enterLevel(selectedOption);
        } else if (menuAction == 1) {
            pendingAction = 1;
            switch (selectedOption) {
                // Option 0 is the first stone in enhanceIds. When none is owned, dialog 9 offers
                // PurchaseFlow.startUpgrade instead of a purchase with money, so cost is not set
                // here.
                case 0: {
                    // enhanceIds and successRates share the list order, so option i takes stone
                    // enhanceIds[i] at rate successRates[i].
                    int matId = enhanceIds[selectedOption];
                    int haveCount = Game.player.countItems(matId / 1000, matId % 1000);
                    pendingItem = matId;
                    successRate = successRates[selectedOption];
                    if (haveCount < 1) {
                        UiKit.showScrollList("`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?", yesNo, 156, 9, false);
                        break;
                    }
                    showEnhancePreview();
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    int matId = enhanceIds[selectedOption];
                    int haveCount = Game.player.countItems(matId / 1000, matId % 1000);
                    cost = GameSession.packedStatScaled(matId);
                    pendingItem = matId;
                    pendingCount = 1;
                    successRate = successRates[selectedOption];
                    if (haveCount < 1) {
                        UiKit.showScrollList("`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?", yesNo, 156, 4, false);
                        break;
                    }
                    showEnhancePreview();
                    break;
                }
                default:
                    break;
            }
        } else if (menuAction == 2) {
            pendingAction = 2;
            // Option i of the gem list takes inlayIds[i]. If none is owned, the auto-buy dialog 4
            // buys one at cost and then resumes through handleResultDialog.
            int matId = inlayIds[selectedOption];
            int haveCount = Game.player.countItems(matId / 1000, matId % 1000);
            cost = GameSession.packedStatScaled(matId);
            pendingItem = matId;
            pendingCount = 1;
            if (haveCount < 1) {
                UiKit.showScrollList("`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?", yesNo, 156, 4, false);
            } else {
                showInlayPreview();
            }
        } else if (menuAction == 11) {
            if (selectedOption == 0) {
                PurchaseFlow.startGemOffer();
            } else {
                closeDialog();
            }
        } else if (menuAction == 7) {
            if (selectedOption == 0) {
                computeCraftCosts();
                drawOverlay(selectedIndex);
            } else {
                cancelAction();
            }
        } else if (menuAction == 17) {
            if (selectedOption == 0) {
                Item existingItem = player.equipAt(0);
                // The newly added item sits at item index insertIndex - 3 and is swapped into
                // equipment slot 0, with the old slot-0 item taking its place.
                player.setSlot(player.insertIndex - 3, 0);
                player.setItemAt(existingItem, player.insertIndex - 3);
                player.recalcStats();
                Game.layoutMessageText("成功装备", 1, 0);
            }
            closeDialog();
        } else if (menuAction == 8) {
            if (selectedOption == 0) {
                pendingAction = 8;
                craftWeapon(selectedIndex);
            } else {
                closeDialog();
            }
        } else {
            // A yes to dialog 5 falls through to showEnhancePreview at the end, using the
            // successRate stored by pickUpItem.
            if (menuAction == 5) {
                if (selectedOption != 0) {
                    cancelAction();
                    return;
                }
                pendingAction = 1;
            } else {
                if (menuAction == 6) {
                    if (selectedOption == 0) {
                        pendingAction = 2;
                        showInlayPreview();
                        return;
                    }
                    cancelAction();
                    return;
                }
                if (menuAction == 12) {
                    PurchaseFlow.startDiscount();
                    return;
                }
                if (menuAction == 10) {
                    PurchaseFlow.startPowerUp();
                    return;
                }
                if (menuAction == 9) {
                    if (selectedOption == 0) {
                        PurchaseFlow.startUpgrade();
                        return;
                    }
                    resetAfterAction();
                    return;
                }
                if (menuAction == 4) {
                    if (selectedOption == 0) {
                        // Auto-buy: gold is checked against cost first, the items are given, and
                        // only then is gold spent and the interrupted flow resumed. A full bag
                        // shows a message instead and spends nothing.
                        if (player.gold < cost) {
                            showNotEnoughMoney();
                            return;
                        }
                        if (player.tryGiveItemSimple(pendingItem / 1000,
                                         pendingItem % 1000, pendingCount)) {
                            player.spendGold(cost);
                            handleResultDialog();
                            return;
                        }
                        UiKit.showScrollList("`sH\u80cc\u5305\u5df2\u6ee1!\n`sH\u8bf7\u9884\u7559\u81f3\u5c111\u683c\u7684\u7a7a\u95f4!", null, 156,
                                resultFlag ? 16 : 15, false);
                        return;
                    }
                    closeDialog();
                    return;
                }
                if (menuAction == 3) {
                    if (selectedOption == 0) {
                        handleResult();
                        return;
                    }
                    // A no to the preview only shows a closing message, which leads back to the
                    // menu or ends the pickup flow.
                    UiKit.showScrollList("您错过了，使装备变强大的机会，太可惜了!", null, 156,
                            resultFlag ? 16 : 15, false);
                    return;
                }
                if (menuAction == 15) {
                    resetAfterAction();
                    return;
                }
                if (menuAction == 16) {
                    cancelAction();
                    return;
                }
                if (menuAction == 13) {
                    pendingAction = 2;
                    // slotIndices turns the chosen entry back into the equipment slot number.
                    equipIndex = slotIndices[selectedOption];
                    showInlayPreview();
                    return;
                }
                if (menuAction != 14) {
                    return;
                }
                pendingAction = 1;
                equipIndex = slotIndices[selectedOption];
                // The enhance target's rate uses the stone picked in the bag (pendingItem from
                // openSelectMenu), with the same rule and limits as openEnhanceMenu.
                short equipLevel = Game.player.itemAt(equipIndex).timer;
                successRate = Item.enhanceRate(pendingItem) * 10 - equipLevel * 10;
                if (Item.enhanceRate(pendingItem) == 100) {
                    successRate = 100;
                }
                if (successRate < 0) {
                    successRate = 0;
                }
                if (equipLevel > 9) {
                    Game.layoutMessageText("装备已达到顶级", 1, 0);
                    resetAfterAction();
                    return;
                }
            }
            showEnhancePreview();
        }
    }

    /** Closes the confirm dialog and redraws the panel. */
    public final void dismissDialog() {
        // Closes a confirm dialog and makes the panel rebuild its tooltip on the next frame.
        dialogOpen = false;
        viewOnly = false;
        UiKit.reset();
        needsRedraw = true;
    }

    /** Resumes the menu after a popup is closed. */
    public final void closeDialog() {
        // The pickup flow (resultFlag) ends with cancelAction; a flow inside the menu ends with
        // resetAfterAction.
        showResultPending = false;
        Game.dialogShown = false;
        if (resultFlag) {
            cancelAction();
        } else {
            resetAfterAction();
        }
    }

    /** Sets up the map grid from equipData. */
    public final void loadEquipmentData() {
        // Reads one map record: [columns, rows, player cell, marker count, marker pairs, cell
        // bytes]. Record 0 is 5 x 2 with the player at cell 0 and one marker (9, 0), and its ten
        // cell bytes start at index 6. Its width 5 * 26 - 2 + 20 = 148 exceeds the 136-pixel
        // panel, so X scrolls. Its height 70 fits in 117, so Y does not.
        int equipId = Game.mapCols;
        byte slotCols = equipData[equipId][0];
        byte slotRows = equipData[equipId][1];
        playerCell = equipData[equipId][2];
        byte slotCount = equipData[equipId][3];
        slotYs = new byte[slotCount];
        slotXs = new byte[slotCount];
        byte dataIndex = 4;
        for (int i = 0; i < slotCount; i++) {
            slotXs[i] = equipData[equipId][dataIndex++];
            slotYs[i] = equipData[equipId][dataIndex++];
        }
        // pageIndex points just past the marker pairs, where drawEquipmentScreen starts reading
        // cell bytes.
        pageIndex = dataIndex;
        panelWidth = 136;
        panelHeight = 117;
        contentWidth = slotCols * 26 - 2 + margin * 2;
        contentHeight = slotRows * 26 - 2 + margin * 2;
        // The start offset centres the content: for record 0, scrollX = 10 + ((136 - 148) >> 1) =
        // 4 and scrollY = 10 + ((117 - 70) >> 1) = 33.
        scrollX = margin + (panelWidth - contentWidth >> 1);
        scrollY = margin + (panelHeight - contentHeight >> 1);
        if (panelWidth < contentWidth) {
            canScrollX = true;
        } else {
            canScrollX = false;
        }
        if (panelHeight < contentHeight) {
            canScrollY = true;
        } else {
            canScrollY = false;
        }
    }

    /** Opens the shop on its own. */
    public final void openShop() {
        // Entry point for the standalone shop. It opens on the buy side with the header selected
        // and reloads the list for Game.shopIndex. render() only reaches it while canAttack,
        // canJump and canMove are all false.
        forgeOpen = true;
        priceVisible = true;
        needsRedraw = true;
        active = false;
        subTab = -1;
        tab = 0;
        loadShopItems(Game.shopIndex);
    }

    // =====================================================================
    //  Static templates / constants
    // =====================================================================

    /** Unit price of the item being bought or sold. */
    public static int unitPrice;

    /** Items offered by the current shop. */
    public static short[] shopItems;

    /**
     * Static, so every instance shares one state. 0 browses, 15 is the option popup, and the other
     * values select the dialogs and actions handled in the update methods.
     */
    public static int menuState = 0;

    /** Names of the enhancement stones. */
    public static final String[] gemNames = {"\u8d85\u7ea7\u5f3a\u5316\u77f3", "\u5927\u5f3a\u5316\u77f3",
            "\u4e2d\u5f3a\u5316\u77f3", "\u5c0f\u5f3a\u5316\u77f3"};

    /** Display labels for gem effect options. */
    public static final String[] gemEffects = {
        "\u9f99\u9cde:\u589e\u52a0\u95ea\u907f\u738715%",   // 龙鳞:增加闪避率15%
        "\u7384\u6b66:\u589e\u52a0\u547d\u4e2d\u738750%",   // 玄武:增加命中率50%
        "\u6731\u96c0:\u589e\u52a0\u5438\u884010%",        // 朱雀:增加吸血10%
        "\u767d\u864e:\u589e\u52a0\u66b4\u51fb\u738715%",   // 白虎:增加暴击率15%
        "\u9752\u9f99:\u589e\u52a0\u51fb\u6655\u738720%",   // 青龙:增加击晕率20%
        "\u91d1\u521a\uff1a\u52a0\u653b\u51fb\u529b20%"     // 金刚：加攻击力20%
    };

    /** Skill‑tree layout table — 12 nodes each for tree[0] and tree[1]. */
    public static int[][] skillTable = {
        {-1, 0, 1, 3, 2, -1, 5, 4, 6, -1, 8, 7},
        {-1, 8, -1, 10, 9, -1, -1, -1, 11, 14, 12, 13}
    };

    /** Skill active flags (1 = active). */
    public static byte[][] skillActive = {
        {-1, 0, 1, 0, 0, -1, 0, 0, 1, -1, 1, 1},
        {-1, 1, -1, 0, 1, -1, -1, -1, 1, 0, 1, 1}
    };

    /** Skill‑link adjacency grid — 4 neighbours per node. */
    public static byte[][][] skillLinks = {
        {
            {}, {-1, 4, -1, 2}, {-1, 8, 1, -1}, {-1, 6, -1, 4},
            {1, 7, 3, -1}, {}, {3, -1, -1, 7}, {4, 10, 6, 8},
            {2, 11, 7, -1}, {}, {7, -1, -1, 11}, {8, -1, 10, -1}
        },
        {
            {}, {-1, 4, -1, -1}, {}, {-1, 9, -1, 4},
            {1, 10, 3, -1}, {}, {}, {},
            {-1, 11, -1, -1}, {3, -1, -1, 10}, {4, -1, 9, 11},
            {8, -1, 10, -1}
        }
    };

    /** Number of rows in the option popup. */
    public static int optionCount = 0;

    /** Option rows for skill / item menus: [text id, next state]. */
    public static byte[][] optionTable = new byte[10][2];

    // ---------------------- option labels -----------------------------
    /** Generic choice labels. */
    public static final String[] yesNo = {"是", "否"};

    /** Craft option labels. */
    public static final String[] craftOptions = {"打造", "取消"};

    /** Enhancement material IDs indexed by success‑rate slot. */
    public static final int[] enhanceIds = {4009, 4008, 4007, 4006};

    /** Inlay material IDs indexed by gem tier. */
    public static final int[] inlayIds = {4000, 4001, 4002, 4003, 4004, 4005};

    /** Text ids of the system menu entries. */
    public static final short[] levels = {23, 24, 25, 26, 27};

    /** Map layouts: [columns, rows, player cell, marker count, marker pairs..., cell wall bits...] */
    public static byte[][] equipData = {
        {5, 2, 0, 1, 9, 0, 2, -1, -1, -1, -1, 9, 12, 12, 12, 4},
        {4, 3, 0, 1, 7, 1, 2, -1, -1, -1, 3, -1, -1, 2, 9, 12, 12, 5},
        {4, 3, 7, 1, 0, 2, 2, -1, -1, -1, 3, -1, -1, 2, 9, 12, 12, 5},
        {3, 5, 12, 1, 2, 3, -1, -1, 2, 10, 12, 5, 3, -1, -1, 3, -1, -1, 1, -1, -1},
        {5, 3, 14, 1, 0, 5, 2, -1, -1, -1, -1, 9, 12, 12, 12, 6, -1, -1, -1, -1, 1},
        {3, 4, 6, 1, 2, 6, -1, -1, 2, -1, -1, 3, 2, -1, 3, 9, 12, 5},
        {5, 2, 0, 1, 4, 7, 2, -1, -1, -1, 2, 9, 12, 12, 12, 5},
        {6, 4, 18, 2, 5, 5, 11, 0, -1, -1, -1, -1, -1, 2, -1, -1, 10, 12, 12, 5, 10, 12, 5, -1, -1, -1, 1, -1, -1, -1, -1, -1},
        {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };

    // ---------------------- runtime shop state ------------------------
    private static short itemCount = 10;
    /** Currently selected buy quantity. */
    public static int quantity = 1;
    /** Currently selected sell quantity. */
    public static int sellCount = 1;
    /** True while the shop is opened on its own. */
    public static boolean forgeOpen = false;
    /** If true, selling mode is active (price column visible). */
    public static boolean priceVisible = false;
    /**
     * Lets the up key leave the bag tab from the first bag row even outside sell mode.
     */
    public static boolean allowExit = false;

    // ---------------------- dynamic fields ----------------------------
    /** Top-left corner of the bag grid. */
    public int gridX;
    /**
     * Set by drawSlotGrid and drawPageGrid; read when marking a picked item.
     */
    public int gridY;

    // ---------------------- sub-systems --------------------------------
    public int pendingAction;
    /**
     * Gold needed by the auto-buy dialog 4, set together with pendingItem and pendingCount.
     */
    public int cost;
    /**
     * Packed type * 1000 + level of the item being bought, crafted, used as a stone or inlaid.
     */
    public int pendingItem;
    /**
     * Number of pendingItem that the auto-buy dialog gives.
     */
    public int pendingCount;
    /**
     * Percent chance used by applyEnhanceResult and shown in showEnhancePreview.
     */
    public int successRate;
    /**
     * Recipe index in Item.unitIds[0] for craftWeapon and drawOverlay.
     */
    public int selectedIndex;
    /** Equipment slot being enhanced or inlaid. */
    public int equipIndex;
    /** Horizontal and vertical scroll offsets of the map. */
    public int scrollX;
    /**
     * Game instance cached by bindResources; draws icons and map images.
     */
    public Game renderer;
    /** Equipment slot behind each entry of the slot selection dialog. */
    public byte[] slotIndices;
    /**
     * Success rate of each stone in enhanceIds order, filled by openEnhanceMenu.
     */
    public int[] successRates;
    /**
     * Marker cell indices of the current map; each cell is drawn at column index % cols and row
     * index / cols.
     */
    public byte[] slotXs;
    /**
     * Vertical map scroll offset; updateScroll keeps it within the range set up by
     * loadEquipmentData.
     */
    public int scrollY;
    /**
     * Map content size in pixels, including the margin on both sides.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * Visible map area in pixels, fixed at 136 x 117 by loadEquipmentData.
     */
    public int panelWidth;
    public int panelHeight;
    /**
     * Index of the first cell byte in the current map record.
     */
    public byte pageIndex;
    /**
     * HUD toolkit cached by bindResources for frames, buttons and popups.
     */
    public UiKit uiKit;
    /**
     * Second value of each marker pair, filled by loadEquipmentData.
     */
    public byte[] slotYs;
    /**
     * Drawn position of the sliding grid highlight, moved by animateCursor.
     */
    private int cursorX;
    private int cursorY;
    /** Item under the cursor. */
    private int hoverIndex;
    /**
     * Player state cached by bindResources; used alongside Game.player.
     */
    public GameSession player;
    /**
     * Last skill tooltip text built by drawStatus.
     */
    public String tipText;
    /**
     * Map cell of the player marker, read from the map record.
     */
    public int playerCell;
    /**
     * When true, the previews add a heading, the gem description and a cost line.
     */
    public boolean showPreview = true;
    /**
     * Page sliders; showPanel sets their size and the draw methods show the current position.
     */
    private Slider mainPanel = new Slider();
    private Slider subPanel = new Slider();
    /**
     * First visible row of the scrolling lists.
     */
    public int scrollOffset = 0;
    /**
     * Set by handlers when the tooltip must be rebuilt; cleared by the draw method that rebuilds
     * it.
     */
    public boolean needsRedraw = false;
    private boolean showSubMenu = false;
    /**
     * Hides the list arrow while set; used for pending skill purchases and open item actions.
     */
    private boolean actionPending = false;
    /**
     * Which row of a two-row confirm dialog is selected: true for the first, false for the second.
     * applyEnhanceResult also stores its outcome here.
     */
    private boolean confirmed = false;
    /** Skill levels bought but not yet applied. */
    private int[] pendingCosts = new int[9];
    /**
     * Current tab of the menu. The shop uses 0 and 1 for buy and sell, and the system menu uses it
     * as its row cursor.
     */
    public int tab = 0;
    /**
     * Grid or list index under the cursor; -1 means the header or equipment row is selected.
     */
    public int cursor = -1;
    /**
     * Sub-view within a tab: -2 equipment row, -1 bag grid or none, 0 and up a list or skill tree.
     */
    private int subTab = -1;
    /**
     * Row of the option popup, or slot of the shortcut picker.
     */
    private int subCursor = -1;
    /**
     * Selected equipment slot on the equipment row, from 0 to 2.
     */
    private int equipCursor = -1;

    /** UI mode flags */
    public boolean active = false;
    /**
     * True while a money or discount popup holds the keys.
     */
    public boolean dialogOpen = false;
    /**
     * True while a recipe popup is open, which stops updateCrafting from taking input.
     */
    public boolean viewOnly = false;
    /**
     * Keeps menuState from being reset by drawInlayScreen while an item's action popup is in use.
     */
    public boolean hasPending = false;
    /**
     * True while openSelectMenu's list is up; updateSelectionState ignores keys meanwhile.
     */
    public boolean selectPanelOpen = false;
    /**
     * Lets the up and down keys wrap between the first and last grid rows instead of leaving the
     * grid.
     */
    public boolean selectingMode = false;
    /**
     * Slot or node picked for the current action; resetAfterAction puts the cursor back on it.
     */
    public int selectedItem = -1;
    /**
     * Bag slot the current item action works on.
     */
    public int targetIndex = -1;
    /**
     * Frame counter, from 0 to 2, for the blinking arrows and header.
     */
    public int blinkFrame = 0;
    /**
     * True once the highlight has reached its target or has jumped after a wrap.
     */
    private boolean cursorArrived = true;
    /**
     * While set, drawContent and drawInlayScreen call handleResultDialog.
     */
    public boolean showResultPending = false;
    /**
     * Marks the pickup flow; result dialogs then use id 16 and end with cancelAction.
     */
    public boolean resultFlag = false;
    /**
     * Counter for the blinking outline in drawSelectedSlot.
     */
    public byte blinkTick = 0;
    /**
     * Set by loadEquipmentData when the content is larger than the panel on that axis.
     */
    public boolean canScrollX;
    public boolean canScrollY;
    /** Pixel margin around the map. */
    public int margin;
}
