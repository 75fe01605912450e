package unnamed;

/**
 * Runs the event pages. Entry 33 of the raw sheet is a LineText table: a line "page N" starts page
 * N, each following line is one step "name arg arg ..." (a controller method and its int
 * arguments; 0/1 for a boolean, the rest of the line for a text), and the page ends with
 * "closeHud". Empty lines and lines starting with '#' are skipped.
 * Steps run in turn from update(). A step that starts an action (a dialog, a book, a scroll, an
 * animation) calls the controller's clearPending, which pauses the page through hide(); when the
 * action ends, finishTurn resumes it through show(), and the next update() runs the next step.
 */
public class Hud {
    private static final String[] STEPS = {
        "closeHud", "setChapter", "tutorial", "showDialog", "showDialogAlt",
        "placeActor", "stopActor", "selectActor", "moveActorTo", "setMapPosition",
        "moveMapTo", "followActor", "setCameraLock", "setCameraFollow", "fillTileA",
        "fillTileB", "fillTileRect", "drawTileC", "drawTileD", "drawTileE",
        "showTile", "hideTile", "showTileSoft", "hideTileSoft", "setSpawnParams",
        "setSpawnList", "showMapEvent", "startPicAnim", "startPicAnimReverse", "prepareBook",
        "openBookPage", "selectTarget", "selectTargetWithIndex", "setActorAt", "startActorAction",
        "startAttackAction", "startSkillAction", "startItemAction", "setMoveTarget", "bindActorSlot",
        "sendActorCommand", "setActorCommand", "showMenuAction", "applyActorAction", "setActorVisible",
        "resetActionOne", "setPauseFlag", "setMapInfoFlag", "setMapMode", "setScrollFlag",
        "setMusicFlag", "setRedrawFlag", "enableRedraw", "markDone", "clearDone",
        "resetSpawn", "setupStage"};

    private GameController game;
    private LineText pages;
    private int page = -1;
    // Index of the next step; running is false once the page has ended.
    private int next = 0;
    private boolean running = false;
    private boolean waiting = false;

    public Hud(GameController game, BinFile sheet) {
        this.game = game;
        try {
            pages = new LineText(sheet.openEntry(33));
            sheet.closeStream();
        } catch (Exception e) {
            // Without the table every page ends at once.
            e.printStackTrace();
        }
    }

    /**
     * Selects the page from its first step; it runs from the next update() or show().
     */
    public void show(int page) {
        setPage(page);
        refresh();
    }

    public void show() {
        waiting = false;
    }

    public void hide() {
        waiting = true;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Restarts the current page at its first step. An unknown page ends at once.
     */
    public void refresh() {
        int count = pages == null ? 0 : pages.lineCount;
        next = count;
        for (int i = 0; i < count; i++) {
            if (pages.getLine(i).equals("page " + page)) {
                next = i + 1;
                break;
            }
        }
        running = true;
        waiting = false;
    }

    public void update() {
        while (running && !waiting) {
            String step = next < (pages == null ? 0 : pages.lineCount) ? pages.getLine(next).trim() : "closeHud";
            next++;
            if (step.startsWith("page ")) {
                step = "closeHud";
            }
            if (step.length() > 0 && step.charAt(0) != '#') {
                run(step);
            }
        }
    }

    private void run(String step) {
        int space = step.indexOf(' ');
        String name = space < 0 ? step : step.substring(0, space);
        String text = space < 0 ? "" : step.substring(space + 1).trim();
        int[] a = numbers(text);
        int kind = -1;
        for (int i = 0; i < STEPS.length; i++) {
            if (STEPS[i].equals(name)) {
                kind = i;
            }
        }
        switch (kind) {
            // closeHud and setChapter end the page first, since both call back into update().
            case 0: running = false; game.closeHud(); break;
            case 1: running = false; game.setChapter(a[0]); break;
            // The rest of the page runs only while the tutorial is on (flag 0); the flag then
            // marks the hint as seen.
            case 2:
                if (Flags.values[a[0]] != 0) {
                    running = false;
                    game.closeHud();
                } else {
                    Flags.values[a[0]] = 1;
                }
                break;
            case 3: game.showDialog(text); break;
            case 4: game.showDialogAlt(text); break;
            case 5: game.placeActor(a[0], a[1], a[2]); break;
            case 6: game.stopActor(a[0]); break;
            case 7: game.selectActor(a[0]); break;
            case 8: game.moveActorTo(a[0], a[1]); break;
            case 9: game.setMapPosition(a[0], a[1]); break;
            case 10: game.moveMapTo(a[0], a[1]); break;
            case 11: game.followActor(); break;
            case 12: game.setCameraLock(a[0] == 1); break;
            case 13: game.setCameraFollow(a[0] == 1); break;
            case 14: game.fillTileA(a[0], a[1], a[2]); break;
            case 15: game.fillTileB(a[0], a[1], a[2]); break;
            case 16: game.fillTileRect(a[0], a[1], a[2], a[3]); break;
            case 17: game.drawTileC(a[0], a[1], a[2]); break;
            case 18: game.drawTileD(a[0], a[1], a[2]); break;
            case 19: game.drawTileE(a[0], a[1]); break;
            case 20: game.showTile(a[0]); break;
            case 21: game.hideTile(a[0]); break;
            case 22: game.showTileSoft(a[0], a[1]); break;
            case 23: game.hideTileSoft(a[0], a[1]); break;
            case 24: game.setSpawnParams(a[0], a[1], a[2], a[3]); break;
            // Lists come last: "setSpawnList x y count id id ...", "startPicAnim x y pic pic ...".
            case 25: game.setSpawnList(tail(a, 3), a[0], a[1], a[2]); break;
            case 26: game.showMapEvent(a[0]); break;
            case 27: game.startPicAnim(a[0], a[1], tail(a, 2)); break;
            case 28: game.startPicAnimReverse(a[0], a[1], tail(a, 2)); break;
            case 29: game.prepareBook(a[0]); break;
            case 30: game.openBookPage(a[0]); break;
            case 31: game.selectTarget(a[0], a[1]); break;
            case 32: game.selectTargetWithIndex(a[0], a[1], a[2]); break;
            case 33: game.setActorAt(a[0], a[1], a[2]); break;
            case 34: game.startActorAction(a[0], a[1]); break;
            case 35: game.startAttackAction(a[0], a[1]); break;
            case 36: game.startSkillAction(a[0], a[1]); break;
            case 37: game.startItemAction(a[0], a[1]); break;
            case 38: game.setMoveTarget(a[0], a[1]); break;
            case 39: game.bindActorSlot(a[0], a[1], a[2]); break;
            case 40: game.sendActorCommand(a[0], a[1]); break;
            case 41: game.setActorCommand(a[0], a[1], a[2]); break;
            case 42: game.showMenuAction(a[0]); break;
            case 43: game.applyActorAction(a[0]); break;
            case 44: game.setActorVisible(a[0] == 1); break;
            case 45: game.resetActionOne(); break;
            case 46: game.setPauseFlag(a[0] == 1); break;
            case 47: game.setMapInfoFlag(a[0]); break;
            case 48: game.setMapMode(a[0]); break;
            case 49: game.setScrollFlag(a[0] == 1); break;
            case 50: game.setMusicFlag(a[0] == 1); break;
            case 51: game.setRedrawFlag(a[0] == 1); break;
            case 52: game.enableRedraw(); break;
            case 53: game.markDone(a[0]); break;
            case 54: game.clearDone(a[0]); break;
            case 55: game.resetSpawn(); break;
            case 56: game.setupStage(a[0]); break;
            default:
                Log.log("hud step? " + step);
        }
    }

    /**
     * The space-separated numbers of the arguments; a text gives none.
     */
    private static int[] numbers(String text) {
        int[] a = new int[text.length() / 2 + 1];
        int count = 0;
        try {
            for (int from = 0; from < text.length(); count++) {
                int to = text.indexOf(' ', from);
                if (to < 0) {
                    to = text.length();
                }
                a[count] = Integer.parseInt(text.substring(from, to));
                from = to + 1;
            }
        } catch (NumberFormatException e) {
            count = 0;
        }
        int[] result = new int[count];
        System.arraycopy(a, 0, result, 0, count);
        return result;
    }

    private static int[] tail(int[] a, int from) {
        int[] result = new int[a.length - from];
        System.arraycopy(a, from, result, 0, result.length);
        return result;
    }
}
