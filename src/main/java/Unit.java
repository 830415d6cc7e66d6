/**
 * An entity of a level: the player, the camera, walls, characters, soldiers and objects, kept in
 * one list. Positions are 8.8 fixed point.
 */
public class Unit {
    static Unit head;
    static Unit tail;
    static Sprite2[] sprites;
    static Sprite2[] altSprites = new Sprite2[2];
    static boolean[] defSeen = new boolean[30];
    static boolean[] blockedTiles = new boolean[30];
    static boolean[] altSeen = new boolean[2];
    static boolean[] gunInit = new boolean[2];
    static int[] lookupTable = new int[16];
    static final int[][] directions8 = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181},
            {-256, 0}, {-181, -181}};
    static final int[][] directions16 = {{0, -256}, {98, -237}, {181, -181}, {237, -98}, {256, 0}, {237, 98},
            {181, 181}, {98, 237}, {0, 256}, {-98, 237}, {-181, 181}, {-237, 98}, {-256, 0}, {-237, -98},
            {-181, -181}, {-98, -237}};
    static final int[] origin = {0, 0};
    static short[] ammoLeft = new short[12];
    static short[] ammoMax;
    static boolean aiming;
    static int[] nameParamIndex = new int[18];
    static boolean canAct;
    static boolean dead;
    static boolean flagI;
    static boolean flagT;
    static int countAv;
    static int cameraY;
    static int countAt;
    static int countU;
    static int actionDelay;
    static boolean blocked;
    static boolean targetLock;
    static boolean soloCamera;
    static int[] hitCounts = new int[2];
    static int shakeX;
    static int shakeY;
    static int phaseTimer;
    static int burstTimer;
    static int scatterTimer;
    static boolean fireReady;
    static int timeOffset;
    static boolean infiniteAmmo;
    static boolean hideAmmoCount;
    static boolean bossActive;
    static boolean bossMode;
    static boolean finishing;
    static boolean collisionFlag;

    Unit next;
    int id;
    int kind;
    int[] params = new int[23];
    int posX;
    int posY;
    int screenX;
    int screenY;
    int flags;
    boolean flagged;
    int flags2;
    boolean active;
    int health;
    int maxHp;
    int state;
    int action;
    int level;
    boolean locked;
    Unit partner;
    Unit mount;
    Unit lockTarget;
    Unit childB;
    int[] arrayP;
    boolean flagM;
    int[] bounds = new int[4];
    int[] history = new int[4];
    int spriteIndex;
    Sprite animation;
    short[] weapon = new short[7];
    short[] grenades = new short[7];

    static Unit create(int[] r) {
        Unit unit = new Unit();
        unit.kind = r[0];
        unit.id = (short) r[1];
        link(unit);
        return unit;
    }

    private static void link(Unit unit) {
        if (tail == null) {
            head = unit;
        } else {
            tail.next = unit;
        }
        tail = unit;
    }

    static Unit findById(int id) {
        for (Unit u = head; u != null; u = u.next) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    static void clearAll() {
        head = null;
        tail = null;
    }

    static void clearStatics() {
    }

    static void lateUpdateAll() {
    }

    static void updateAll() {
    }

    static void updateActive() {
    }

    static void removeDead() {
    }

    static void beginFrame() {
    }

    static void drawOverlay() {
    }

    static void drawBossBar() {
    }

    static void initGuns() {
    }

    static void loadGun(int i) {
    }

    static void loadGunGroup(int k) {
    }

    static void releaseGuns() {
    }

    static void fillShadows(int width, int height, int tileW, int tileH, byte[] map) {
    }

    static void spawnGroup(int x, int y, int type, boolean f) {
    }

    static boolean isReloading(short[] slot) {
        return false;
    }

    static void resetAll() {
    }

    static void restoreDefaults() {
    }

    static int statValue(int id, int column) {
        return 0;
    }

    void spawn(Unit parent, int x, int y, int kind, boolean f) {
        this.kind = kind;
        posX = x;
        posY = y;
        link(this);
    }

    void handleEvent(int event, int arg) {
    }

    void setPath(int[] point) {
    }

    void setAnimation(int animation, int loops) {
    }

    void setMode(int mode) {
    }

    boolean atGoal() {
        return false;
    }

    void attackPlayer() {
    }

    void trigger() {
    }

    void restore() {
    }

    int addItem(int count, int type) {
        return 0;
    }

    void stopMoving() {
    }

    void refreshState() {
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    void enterIdleState() {
    }

    void clearCounters() {
    }

    void dropWeapon() {
    }

    void heal(int amount) {
    }

    int getDirection() {
        return 0;
    }

    void moveTowards(int x, int y, int rate) {
        posX = x;
        posY = y;
    }

    void updateScreenPos() {
    }
}
