import javax.microedition.lcdui.Graphics;

/**
 * An entity of a level, kept in one list: the player, the camera, walls, characters, soldiers,
 * triggers, pickups and thrown grenades. Positions are 8.8 fixed point and mark a unit's feet.
 *
 * A level record is kind, id, x, y (pixels), n, then n parameters:
 * params[0] name text id of a speaker, or 8 for a camera wall (kind 4);
 * params[1] sprite sheet (pack /8 entry, pack /9 for kind 2); params[3] its first animation;
 * params[4], params[6] width and height of a wall or trigger zone (pixels);
 * params[5] group of a soldier or attacker (opcode 131);
 * params[8] hit points (0 = the kind's default);
 * params[9] cinematic started by a trigger; for a pickup, the item type;
 * params[10] amount of a pickup.
 * Kinds: 0 player, 2 talking character, 3 camera, 4 wall, 5 villager, 6 soldier, 7 vehicle,
 * 9 trigger zone, 11 attacker, 12 pickup, 13 thrown grenade, 17 dormant trigger.
 */
public class Unit {
    static final int PLAYER = 0;
    static final int TALKER = 2;
    static final int WALL = 4;
    static final int VILLAGER = 5;
    static final int SOLDIER = 6;
    static final int TRIGGER = 9;
    static final int ATTACKER = 11;
    static final int PICKUP = 12;
    static final int GRENADE = 13;
    static final int DORMANT = 17;

    /** Actions: standing, walking, firing, throwing, reloading, hurt, dead. */
    static final int IDLE = 128;
    static final int WALK = 129;
    static final int FIRE = 130;
    static final int THROW = 131;
    static final int RELOAD = 132;
    static final int HURT = 135;
    static final int DEAD = 136;

    /** Per weapon id: damage, milliseconds between shots, magazine, most carried. */
    private static final int[][] WEAPONS = new int[12][];

    static {
        WEAPONS[1] = new int[]{20, 400, 12, 999};
        WEAPONS[2] = new int[]{400, 800, 1, 9};
        WEAPONS[5] = new int[]{34, 150, 30, 300};
        WEAPONS[8] = new int[]{200, 1000, 5, 15};
        WEAPONS[10] = new int[]{300, 0, 1, 5};
        WEAPONS[11] = new int[]{0, 0, 1, 999};
    }

    /**
     * A new game starts with 12 rounds for weapon 1, 3 grenades and 90 rounds for weapon 5.
     */
    private static final short[] DEFAULT_AMMO = {0, 12, 3, 0, 0, 90, 0, 0, 0, 0, 0, 0};

    static Unit head;
    static Unit tail;
    static Sprite2[] sprites;
    static Sprite2[] charSprites = new Sprite2[2];
    static boolean[] objectSheetNeeded = new boolean[30];
    static boolean[] objectSheetDataNeeded = new boolean[30];
    static boolean[] charSheetNeeded = new boolean[2];
    static boolean[] charSheetDataNeeded = new boolean[2];
    /** Direction keys as 16-step angles counter-clockwise from right; -1 for other keys. */
    static int[] keyAngles = new int[16];
    /**
     * Unit vectors in 8.8, clockwise from up; 181 is 256/√2, so diagonals keep the same length.
     */
    static final int[][] directions8 = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181},
            {-256, 0}, {-181, -181}};
    /**
     * Sixteen-step unit vectors in 8.8; 98 and 237 are 256·sin and 256·cos of 22.5 degrees.
     */
    static final int[][] directions16 = {{0, -256}, {98, -237}, {181, -181}, {237, -98}, {256, 0}, {237, 98},
            {181, 181}, {98, 237}, {0, 256}, {-98, 237}, {-181, 181}, {-237, 98}, {-256, 0}, {-237, -98},
            {-181, -181}, {-98, -237}};
    static final int[] origin = {0, 0};
    /** Rounds carried per weapon id, as banked at checkpoints, the shop and pauses; 2 is the grenades. */
    static short[] ammoLeft = new short[12];
    static short[] levelStartAmmo;
    static boolean hasLevelStartAmmo;
    /** Per kind, the parameter that holds a speaker's name. */
    static int[] nameParamIndex = new int[18];
    static boolean mapReady;
    static boolean dead;
    static boolean sniperModeStarted;
    static boolean flagT;
    static int countAv;
    static int cameraY;
    /** Milliseconds the reward or checkpoint message stays on screen. */
    static int messageTime;
    static int countU;
    static int actionDelay;
    static boolean blocked;
    static boolean targetLock;
    static boolean soloCamera;
    static int[] lockPoint = new int[2];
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

    /**
     * Starts at -1 so the first updateAll call always counts as a new frame.
     */
    private static int lastFrame = -1;
    /** The last shot: from x, y to x, y in pixels, and how long it still shows. */
    private static int[] tracer = new int[4];
    private static int tracerTime;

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
    int bannerAnimation;
    boolean active;
    int health;
    int maxHp;
    int state;
    int action = IDLE;
    int portraitCode;
    boolean locked;
    Unit partner;
    Unit mount;
    Unit lockTarget;
    Unit linkedTrigger;
    int[] walkGoal;
    boolean scriptedWalk;
    int[] bounds = new int[4];
    int[] history = new int[4];
    int spriteIndex;
    Sprite animation;
    /**
     * Slots: [0] weapon id, [1] rounds in the magazine, [2] rounds carried including the magazine,
     * [3] nonzero while reloading.
     */
    short[] weapon = new short[7];
    /**
     * [0] is the grenade weapon id 2; [1] and [2] both hold the count.
     */
    short[] grenades = new short[7];
    /** Facing, 0..7 clockwise from up. */
    int direction = 4;
    private int mode;
    private int timer;
    private boolean scripted;
    private boolean hidden;
    private boolean removed;
    /** For a cinematic prop, its track + 1. */
    private int track;

    static Unit create(int[] r) {
        Unit unit = new Unit();
        unit.kind = r[0];
        // Ids are cut to 16 bits, so findById only matches the truncated value.
        unit.id = (short) r[1];
        if (r.length > 4) {
            unit.posX = MathUtil.toFixed(r[2]);
            unit.posY = MathUtil.toFixed(r[3]);
            int n = r[4];
            // At least 23 slots, because params[21], params[22] and the fixed indices are read
            // whatever n is; missing values stay 0.
            unit.params = new int[Math.max(n, 23)];
            System.arraycopy(r, 5, unit.params, 0, Math.min(n, r.length - 5));
            if (r.length > 5 + n) {
                // a prop bound to a cinematic track: r[1] is the track, the last value its unit id;
                // it replaces the track's earlier prop
                unit.id = (short) r[5 + n];
                unit.track = r[1] + 1;
                // Runs before link, so the new prop never marks itself removed.
                for (Unit u = head; u != null; u = u.next) {
                    u.removed |= u.track == unit.track;
                }
                GameScreen.trackProps[r[1]] = unit;
            }
        }
        // init needs params filled; attach waits for attachAll when the sheets are not loaded yet.
        unit.init();
        link(unit);
        if (GameScreen.entitiesActive) {
            unit.attach();
        }
        return unit;
    }

    private void init() {
        spriteIndex = params[1];
        if (kind == TALKER) {
            // Talkers share two character sheets by the low bit, so sheet 3 uses charSprites[1].
            charSheetNeeded[spriteIndex & 1] = true;
        } else if (hasSprite()) {
            objectSheetNeeded[spriteIndex] = true;
        }
        // A positive params[8] wins; otherwise player 1000, attacker 60, anything else 100, so
        // maxHp is never 0.
        maxHp = params[8] > 0 ? params[8] : kind == PLAYER ? 1000 : kind == ATTACKER ? 60 : 100;
        health = maxHp;
        bounds[0] = posX;
        bounds[1] = posY;
        // The zone's far corner is exclusive in contains.
        bounds[2] = posX + MathUtil.toFixed(params[4]);
        bounds[3] = posY + MathUtil.toFixed(params[6]);
        if (kind == PLAYER) {
            GameScreen.player = this;
            // The player starts on weapon 5 if any of its rounds are banked, else on the pistol
            // with 12.
            weapon[0] = (short) (ammoLeft[5] > 0 ? 5 : 1);
            weapon[2] = weapon[0] == 1 ? 12 : ammoLeft[weapon[0]];
            // For example, 90 banked rounds of weapon 5 give a magazine of min(30, 90) = 30.
            weapon[1] = (short) Math.min(statValue(weapon[0], 2), weapon[2]);
            grenades[0] = 2;
            grenades[1] = ammoLeft[2];
            grenades[2] = ammoLeft[2];
        }
    }

    /**
     * The 0..29 range keeps sprites[spriteIndex] and objectSheetNeeded inside their arrays.
     */
    private boolean hasSprite() {
        return kind != 3 && kind != WALL && kind != TRIGGER && kind != DORMANT && kind != GRENADE && kind >= 0
                && spriteIndex >= 0 && spriteIndex < 30;
    }

    /**
     * Appending keeps record order, which is the order units update, shoot-test and draw.
     */
    private static void link(Unit unit) {
        if (tail == null) {
            head = unit;
        } else {
            tail.next = unit;
        }
        tail = unit;
    }

    /**
     * Returns the first match; every spawned unit has id -1000, so that id finds the earliest.
     */
    static Unit findById(int id) {
        for (Unit u = head; u != null; u = u.next) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    /** Drops the level's units, the player among them. */
    static void clearAll() {
        head = null;
        tail = null;
        GameScreen.player = null;
    }

    /** Resets what belongs to the level that was just dropped. */
    static void clearStatics() {
        messageTime = 0;
        blocked = false;
        dead = false;
        sniperModeStarted = false;
        targetLock = false;
        bossActive = false;
        tracerTime = 0;
        lockPoint = new int[2];
    }

    /** Gives every unit its animation once the sheets are loaded, and starts play. */
    static void attachAll() {
        for (Unit u = head; u != null; u = u.next) {
            u.attach();
            u.updateScreenPos();
        }
        GameScreen.entitiesActive = true;
        GameScreen.playerAlive = true;
        dead = false;
    }

    private void attach() {
        // Called from both create and attachAll; an existing animation is kept. With no sheet the
        // unit stays invisible.
        if (animation != null || !hasSprite()) {
            return;
        }
        Sprite2 sheet = kind == TALKER ? charSprites[spriteIndex & 1] : sprites[spriteIndex];
        if (sheet != null) {
            animation = new Sprite(sheet, 0, 0);
            animation.playAnimation(kind == TALKER ? 1 : kind == PLAYER ? 0 : params[3], -1);
        }
    }

    /** Moves scripted walkers and plays the animations; runs during cinematics too. */
    static void updateAll() {
        // updateAll may run more than once a frame; walking and animation advance once per frame
        // count, screen positions every call.
        boolean newFrame = lastFrame != GameScreen.frameCount;
        lastFrame = GameScreen.frameCount;
        for (Unit u = head; u != null; u = u.next) {
            if (newFrame) {
                if (u.walkGoal != null && (u.scriptedWalk || u.mode == 12)) {
                    u.walk();
                }
                if (u.animation != null) {
                    u.animation.update(MathUtil.frameDelta);
                }
            }
            u.updateScreenPos();
        }
    }

    /** Play: the player's actions, the enemies, triggers, pickups and grenades. */
    static void updateActive() {
        int ms = MathUtil.frameDelta;
        if (messageTime > 0) {
            messageTime -= ms;
        }
        if (tracerTime > 0) {
            tracerTime -= ms;
        }
        if (!GameScreen.bannerActive && GameScreen.bannerTimer <= 0) {
            blocked = false;
        }
        // Timers tick in every state, but units only act while gameState is 0.
        boolean play = GameScreen.gameState == 0;
        for (Unit u = head; u != null; u = u.next) {
            if (u.timer > 0) {
                u.timer -= ms;
            }
            if (!play) {
                continue;
            }
            // A dead non-player unit stays until its death timer runs out, 1500 ms after dying;
            // the player is never removed here.
            if (u.health <= 0 && u.kind != PLAYER) {
                if (u.timer <= 0 && u.action == DEAD) {
                    u.removed = true;
                }
                continue;
            }
            switch (u.kind) {
                case PLAYER:
                    u.actPlayer();
                    break;
                case SOLDIER:
                case ATTACKER:
                    if (!u.scripted && !GameScreen.cinematicPlaying) {
                        u.actEnemy();
                    }
                    break;
                case TRIGGER:
                case DORMANT:
                    // A trigger zone fires whenever the player stands in it; a dormant one only
                    // once activated.
                    if ((u.kind == TRIGGER || u.active) && u.contains(GameScreen.player)) {
                        u.trigger();
                    }
                    break;
                case PICKUP:
                    // Pickups are taken within 10 pixels; opcode 133 gets the amount and the item
                    // type.
                    if (isWithinRange(u, GameScreen.player, 10)) {
                        GameScreen.executeOpcode(133, u.params[10], u.params[9], 0, -1);
                        u.removed = true;
                        GameScreen.achievementFlags |= 4;
                    }
                    break;
                case GRENADE:
                    if (u.timer <= 0) {
                        u.explode();
                    }
                    break;
            }
        }
    }

    private boolean isEnemy() {
        return kind == SOLDIER || kind == ATTACKER;
    }

    private boolean contains(Unit u) {
        return u != null && u.posX >= bounds[0] && u.posX < bounds[2] && u.posY >= bounds[1] && u.posY < bounds[3];
    }

    private static boolean isWithinRange(Unit a, Unit b, int pixels) {
        return a != null && b != null && GameScreen.isWithinRange(a.posX, a.posY, b.posX, b.posY, MathUtil.toFixed(pixels));
    }

    private void actPlayer() {
        if (health <= 0) {
            return;
        }
        // The reload ends when the timer runs out; the magazine refills from the carried rounds up
        // to its size.
        if (weapon[3] > 0 && timer <= 0) {
            weapon[3] = 0;
            weapon[1] = (short) Math.min(statValue(weapon[0], 2), weapon[2]);
            action = IDLE;
            GameScreen.hudRedrawFlags |= 2;
        }
        if (action == FIRE) {
            action = IDLE;
            fire();
        } else if (action == THROW) {
            action = IDLE;
            throwGrenade();
        } else if (action == HURT && timer <= 0) {
            action = IDLE;
        }
    }

    private void fire() {
        if (timer > 0 || weapon[3] > 0) {
            return;
        }
        // An empty magazine starts a 1000 ms reload, or falls back on the pistol with nothing
        // carried.
        if (weapon[1] <= 0) {
            if (weapon[2] > 0) {
                weapon[3] = 1;
                timer = 1000;
                action = RELOAD;
                GameScreen.hudRedrawFlags |= 2;
            } else {
                dropWeapon();
            }
            return;
        }
        // The pistol never uses up rounds.
        if (weapon[0] != 1) {
            weapon[1]--;
            weapon[2]--;
        }
        // The gap between shots, 150 ms for weapon 5.
        timer = statValue(weapon[0], 1);
        GameScreen.hudRedrawFlags |= 2;
        if (animation != null) {
            animation.playAnimation(5, 1);
        }
        Unit target = shoot(this, direction, 96, false);
        if (target != null) {
            target.hurt(statValue(weapon[0], 0), false);
        }
    }

    /** Traces a shot from the unit; walls stop it. Returns the first unit of the other side it hits. */
    private static Unit shoot(Unit from, int dir, int range, boolean atPlayer) {
        int x = MathUtil.toPixels(from.posX);
        // Shots start and aim 8 pixels above the feet.
        int y = MathUtil.toPixels(from.posY) - 8;
        // Vector times range, shifted back from 8.8: direction 1 over 96 pixels ends 67 right and
        // 67 up.
        int[] end = {x + (directions8[dir][0] * range >> 8), y + (directions8[dir][1] * range >> 8)};
        Unit aim = atPlayer ? GameScreen.player : null;
        int aimDistance = MathUtil.toFixed(range);
        // Only the player's shots search; enemy shots go straight at the player.
        for (Unit u = head; u != null && !atPlayer; u = u.next) {
            // the player's shots go to the nearest enemy within 45 degrees of the facing
            int d = GameScreen.directionBetween(new int[]{u.posX, u.posY}, new int[]{from.posX, from.posY});
            int distance = GameScreen.approxDistance(u.posX - from.posX, u.posY - from.posY);
            // The mask accepts d from dir - 1 to dir + 1 with wrap-around, so dir 0 accepts 7, 0
            // and 1.
            if (u.isEnemy() && u.health > 0 && (d - dir + 1 & 7) <= 2 && distance < aimDistance) {
                aim = u;
                aimDistance = distance;
            }
        }
        if (aim != null) {
            end[0] = MathUtil.toPixels(aim.posX);
            end[1] = MathUtil.toPixels(aim.posY) - 8;
        }
        int[] hit = new int[2];
        // A wall cuts the line at the point it hits.
        if (!GameScreen.traceLineClear(x, y, end[0], end[1], 8, hit)) {
            end = hit;
        }
        Unit best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Unit u = head; u != null; u = u.next) {
            if (u.health <= 0 || (atPlayer ? u.kind != PLAYER : !u.isEnemy())) {
                continue;
            }
            // The hit box is 10 pixels wide and 16 tall, standing on the feet.
            int[] box = {MathUtil.toPixels(u.posX) - 5, MathUtil.toPixels(u.posY) - 16, MathUtil.toPixels(u.posX) + 5,
                    MathUtil.toPixels(u.posY)};
            if (GameScreen.lineIntersectsRect(box, x, y, end[0], end[1])) {
                int d = GameScreen.approxDistance(box[0] + 5 - x, box[3] - 8 - y);
                // Units past the cut line, beyond an 8-pixel slack, are behind the wall and are
                // not hit; the nearest one wins.
                if (d < bestDistance && d <= GameScreen.approxDistance(end[0] - x, end[1] - y) + 8) {
                    best = u;
                    bestDistance = d;
                }
            }
        }
        tracer[0] = x;
        tracer[1] = y;
        tracer[2] = end[0];
        tracer[3] = end[1];
        tracerTime = 100;
        return best;
    }

    private void throwGrenade() {
        if (grenades[1] <= 0 || timer > 0) {
            return;
        }
        grenades[1]--;
        grenades[2] = grenades[1];
        timer = statValue(2, 1);
        GameScreen.hudRedrawFlags |= 2;
        Unit grenade = new Unit();
        // 40 pixels ahead, since the vectors are one pixel in 8.8.
        grenade.spawn(this, posX + directions8[direction][0] * 40, posY + directions8[direction][1] * 40, GRENADE, false);
        grenade.timer = 700;
        // If the landing tile, one pixel above the grenade's feet, is blocked, the grenade lands
        // at the thrower's feet.
        if (!GameScreen.isFreeTile(MathUtil.toPixels(grenade.posX) / 8, MathUtil.toPixels(grenade.posY - 256) / 8)) {
            grenade.posX = posX;
            grenade.posY = posY;
        }
    }

    private void explode() {
        for (Unit u = head; u != null; u = u.next) {
            // Only live enemies within 28 pixels take the 400 damage; the player is never hurt by
            // his grenade.
            if (u.isEnemy() && u.health > 0 && isWithinRange(this, u, 28)) {
                u.hurt(statValue(2, 0), true);
            }
        }
        tracer[0] = MathUtil.toPixels(posX);
        tracer[1] = MathUtil.toPixels(posY);
        // An end x of -1 tells drawOverlay to draw a blast, not a line.
        tracer[2] = -1;
        tracerTime = 300;
        removed = true;
    }

    private void actEnemy() {
        Unit player = GameScreen.player;
        if (player == null || player.health <= 0) {
            return;
        }
        // An enemy wakes within 56 pixels and then stays awake.
        if (!active && isWithinRange(this, player, 56)) {
            active = true;
        }
        if (!active) {
            return;
        }
        int dx = player.posX - posX;
        int dy = player.posY - posY;
        direction = GameScreen.directionBetween(new int[]{player.posX, player.posY}, new int[]{posX, posY});
        if (kind == ATTACKER) {
            // Attackers strike for 80 within 12 pixels, at most every 800 ms, else close in at 1.5
            // pixels a call.
            if (isWithinRange(this, player, 12)) {
                if (timer <= 0) {
                    player.hurt(80, false);
                    timer = 800;
                }
            } else {
                step(dx, dy, 384);
            }
            return;
        }
        boolean clear = GameScreen.isLineClear(MathUtil.toPixels(posX), MathUtil.toPixels(posY) - 8,
                MathUtil.toPixels(player.posX), MathUtil.toPixels(player.posY) - 8, 8);
        // Soldiers fire every 1500 ms when the line to the player is clear and within 80 pixels.
        if (clear && isWithinRange(this, player, 80)) {
            if (timer <= 0) {
                timer = 1500;
                if (animation != null) {
                    animation.playAnimation(5, 1);
                }
                Unit target = shoot(this, direction, 80, true);
                if (target != null && MathUtil.randomRange(0, 3) > 0) {
                    target.hurt(120, false);
                }
            }
        } else if (mode != 14) {
            step(dx, dy, 256);
        }
    }

    /**
     * Moves towards a point at most speed (8.8 pixels) a call, stopped by walls, playing the walk
     * animation while it moves. Returns true once the point is reached.
     */
    boolean step(int dx, int dy, int speed) {
        int length = GameScreen.approxDistance(dx, dy);
        // A zero distance counts as arrived, so the division below never sees 0.
        boolean arrived = length <= speed;
        if (!arrived) {
            // The long product keeps large distances from overflowing: 10000 pixels in 8.8 times
            // 512 exceeds the int range.
            dx = (int) ((long) dx * speed / length);
            dy = (int) ((long) dy * speed / length);
        }
        // The non-short-circuit | tries both axes, so a unit slides along a wall.
        boolean moved = tryMove(dx, 0) | tryMove(0, dy);
        // The animation changes only when moving starts or stops, so a running loop is not
        // restarted every call.
        if (animation != null && moved != (action == WALK)) {
            animation.playAnimation(moved ? kind == PLAYER ? 2 : kind == VILLAGER ? 11 : 10 : kind == TALKER ? 1 : 0, -1);
        }
        action = moved ? WALK : IDLE;
        return arrived;
    }

    /** Moves by a step if the feet stay on free tiles. */
    boolean tryMove(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return false;
        }
        int x = MathUtil.toPixels(posX + dx);
        int y = MathUtil.toPixels(posY + dy);
        // The four corners of a 6-pixel box from 3 pixels above the feet down to the feet must be
        // on free 8-pixel tiles.
        if (!GameScreen.isFreeTile((x - 3) / 8, (y - 3) / 8) || !GameScreen.isFreeTile((x + 3) / 8, (y - 3) / 8)
                || !GameScreen.isFreeTile((x - 3) / 8, y / 8) || !GameScreen.isFreeTile((x + 3) / 8, y / 8)
                || x < 3 || y < 3) {
            return false;
        }
        posX += dx;
        posY += dy;
        return true;
    }

    /** Walks along the path; a walker that reaches its point, or that a wall stops, has arrived. */
    private void walk() {
        // Arriving, or being stopped by a wall, ends the walk; only a unit that moved is snapped
        // onto the point.
        if (step(walkGoal[0] - posX, walkGoal[1] - posY, kind == PLAYER ? 512 : 256) || action != WALK) {
            if (action == WALK) {
                posX = walkGoal[0];
                posY = walkGoal[1];
            }
            if (scriptedWalk) {
                scriptedWalk = false;
                GameScreen.cinematicPlaying = false;
                // The count never drops below 0.
                if (GameScreen.pendingWalks > 0) {
                    GameScreen.pendingWalks--;
                }
            }
            walkGoal = null;
            stopMoving();
        }
    }

    /** Takes damage; a unit whose hit points run out dies. */
    void hurt(int damage, boolean byGrenade) {
        // A dead unit ignores damage, so each death is counted once.
        if (health <= 0) {
            return;
        }
        health -= damage;
        active = true;
        if (kind == PLAYER) {
            GameScreen.regenDelay = 40;
            MathUtil.flashPlayView(0xAA0000, 1);
            if (health > 0) {
                action = HURT;
                timer = 300;
            }
        }
        if (health <= 0) {
            health = 0;
            refreshState();
            if (kind != PLAYER) {
                // Only enemy deaths run opcode 152; a grenade kill sets bits 1 and 2, a shot only
                // bit 1.
                GameScreen.executeOpcode(152, 10, -1, -1, -1);
                GameScreen.achievementFlags |= byGrenade ? 3 : 1;
            }
        }
    }

    /** Draws the effects over the units: shots, blasts, grenades in the air and the last message. */
    static void drawOverlay() {
        Graphics g = MathUtil.graphics;
        // Effects are clipped to the 98-pixel play view; the clip is restored to the full screen
        // at the end.
        g.setClip(0, 0, MathUtil.getScreenWidth(), 98);
        int ox = Sprite.layerX(1);
        int oy = Sprite.layerY(1);
        if (tracerTime > 0) {
            if (tracer[2] < 0) {
                g.setColor(0xFF8800);
                g.fillArc(tracer[0] - ox - 14, tracer[1] - oy - 14, 28, 28, 0, 360);
            } else {
                g.setColor(0xFFFF80);
                g.drawLine(tracer[0] - ox, tracer[1] - oy, tracer[2] - ox, tracer[3] - oy);
            }
        }
        for (Unit u = head; u != null; u = u.next) {
            if (u.kind == GRENADE) {
                g.setColor(0x204020);
                g.fillRect(u.screenX - 2, u.screenY - 4, 4, 4);
            }
        }
        if (messageTime > 0 && GameScreen.messageText != null && GameScreen.hudSprites[2] != null) {
            GameScreen.hudSprites[2].setPalette(2);
            GameScreen.hudSprites[2].drawString(g, GameScreen.messageText, MathUtil.getScreenWidth() >> 1, 24, Graphics.HCENTER | Graphics.TOP);
        }
        g.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
    }

    /** The hit points of the strongest enemy left, as a bar at the top. */
    static void drawBossBar() {
        Unit boss = null;
        for (Unit u = head; u != null; u = u.next) {
            // The first unit with the highest maxHp is kept on ties.
            if (u.isEnemy() && u.health > 0 && (boss == null || u.maxHp > boss.maxHp)) {
                boss = u;
            }
        }
        if (boss != null) {
            MathUtil.setColor(0x400000);
            MathUtil.fillRect(34, 2, 60, 4);
            MathUtil.setColor(0xFF2020);
            // For example, 60 of 100 hit points fill 36 of the 60 pixels.
            MathUtil.fillRect(34, 2, 60 * boss.health / boss.maxHp, 4);
        }
    }

    /** Drops the units that were removed this frame. */
    static void removeDead() {
        Unit previous = null;
        for (Unit u = head; u != null; u = u.next) {
            // previous is kept when a unit is removed, so runs of removed units unlink correctly,
            // and the tail moves back.
            if (u.removed) {
                if (previous == null) {
                    head = u.next;
                } else {
                    previous.next = u.next;
                }
                if (tail == u) {
                    tail = previous;
                }
            } else {
                previous = u;
            }
        }
    }

    /** Screen positions for this frame's drawing. */
    static void beginFrame() {
        for (Unit u = head; u != null; u = u.next) {
            u.updateScreenPos();
        }
    }

    /** True when the unit has an animation to draw. */
    boolean isVisible() {
        return animation != null && !hidden && !removed;
    }

    /** Before a level's records: the sheets of the kinds that scripts may spawn are always loaded. */
    static void initSheets() {
        for (int i = 0; i < 30; i++) {
            // Sheets 1, 4 and 5 are the ones spawn gives soldiers, vehicles and attackers.
            objectSheetNeeded[i] = i == 1 || i == 4 || i == 5;
            objectSheetDataNeeded[i] = false;
        }
        charSheetNeeded[0] = charSheetNeeded[1] = false;
        charSheetDataNeeded[0] = charSheetDataNeeded[1] = false;
        charSprites = new Sprite2[2];
    }

    /** Loads object sheet i if a unit of the level uses it; the sheets kept from boot stay. */
    static void loadObjectSheet(int i) {
        if (objectSheetNeeded[i] && sprites[i] == null) {
            sprites[i] = GameScreen.loadSprite(i, 1, true, true);
        }
    }

    static void loadCharSheet(int k) {
        if (charSheetNeeded[k]) {
            // A needed sheet is loaded again even if it is already held.
            charSprites[k] = GameScreen.loadSprite(k, 1, true, true);
        }
    }

    static void releaseSheets() {
        for (int i = 0; i < sprites.length; i++) {
            // Sheets 2 and 21 are kept across levels.
            if (i != 2 && i != 21) {
                sprites[i] = null;
            }
        }
        charSprites = new Sprite2[2];
    }

    /** Walking and shots test GameScreen's collision map directly, so there is nothing to keep. */
    static void fillShadows(int width, int height, int tileW, int tileH, byte[] map) {
    }

    /** Spawns three units around a point: type 1 soldiers, type 0 attackers. */
    static void spawnGroup(int x, int y, int type, boolean f) {
        for (int i = 0; i < 3; i++) {
            // X offsets of -12, 0 and +12 pixels; the middle unit stands 6 pixels lower.
            new Unit().spawn(null, x + MathUtil.toFixed(12 * i - 12), y + MathUtil.toFixed(6 * (i & 1)),
                    type == 1 ? SOLDIER : ATTACKER, f);
        }
    }

    static boolean isReloading(short[] slot) {
        return slot[3] > 0;
    }

    /** Clears what a restart from the save must not keep. */
    static void resetAll() {
        clearStatics();
        // The level start rounds are kept only when they were actually saved.
        hasLevelStartAmmo = hasLevelStartAmmo && levelStartAmmo != null;
    }

    /** The rounds a new game starts with. */
    static void restoreDefaults() {
        ammoLeft = new short[12];
        System.arraycopy(DEFAULT_AMMO, 0, ammoLeft, 0, 12);
    }

    static int statValue(int id, int column) {
        // Unknown ids give 0; column must be 0 to 3.
        return id >= 0 && id < WEAPONS.length && WEAPONS[id] != null ? WEAPONS[id][column] : 0;
    }

    void spawn(Unit parent, int x, int y, int kind, boolean f) {
        this.kind = kind;
        id = -1000;
        posX = x;
        posY = y;
        // Soldiers use sheet 1, attackers 5, kind 7 sheet 4; -1 gives no sprite.
        params[1] = kind == SOLDIER ? 1 : kind == ATTACKER ? 5 : kind == 7 ? 4 : -1;
        init();
        // Spawned units are awake from the start and do not wait for the player to come near.
        active = true;
        link(this);
        attach();
        updateScreenPos();
    }

    /** 22: a script takes the unit over; 23: it lets go; 10/11 on/off; 12 dies; 20/21 hide/show. */
    void handleEvent(int event, int arg) {
        switch (event) {
            case 10:
                active = true;
                break;
            case 11:
                active = false;
                break;
            case 12:
                hurt(health, false);
                break;
            case 20:
                hidden = true;
                break;
            case 21:
                hidden = false;
                break;
            case 22:
                // A scripted unit skips actEnemy and moveTowards until event 23.
                scripted = true;
                stopMoving();
                break;
            case 23:
                scripted = false;
                break;
        }
    }

    void setPath(int[] point) {
        walkGoal = point;
    }

    void setAnimation(int animation, int loops) {
        if (this.animation != null) {
            this.animation.playAnimation(animation, loops);
        }
    }

    /** 12 goes to walkGoal and fights, 14 holds the post. */
    void setMode(int mode) {
        this.mode = mode;
    }

    boolean atGoal() {
        return walkGoal == null;
    }

    void attackPlayer() {
        active = true;
        mode = 12;
    }

    /** Fires the cinematic of a trigger once, or wakes any other unit. */
    void trigger() {
        if (kind == TRIGGER || kind == DORMANT) {
            removed = true;
            GameScreen.executeOpcode(100, 0, params[9], -1, -1);
        } else {
            active = true;
        }
    }

    void restore() {
        health = maxHp;
    }

    /** Adds ammunition or items up to what can be carried; returns how many were taken. */
    int addItem(int count, int type) {
        if (type == 2 || type == 5 || type == 8) {
            // the rounds carried are banked first, as the checkpoint and the shop do
            if (weapon[0] == type) {
                // Carried rounds are banked first, so the cap counts what the player holds.
                ammoLeft[type] = weapon[2];
            } else if (type == 2) {
                ammoLeft[2] = grenades[1];
            }
            // For example, 280 carried of weapon 5's 300 cap takes only 20 from a pickup of 60.
            int added = Math.max(0, Math.min(count, statValue(type, 3) - ammoLeft[type]));
            ammoLeft[type] += added;
            if (type == 2) {
                grenades[1] = grenades[2] = ammoLeft[2];
            } else if (weapon[0] == type || weapon[0] == 1 && type == 5) {
                weapon[0] = (short) type;
                weapon[2] = ammoLeft[type];
                if (weapon[1] == 0 || weapon[0] != type) {
                    weapon[1] = (short) Math.min(statValue(type, 2), weapon[2]);
                }
            }
            GameScreen.hudRedrawFlags |= 2;
            return added;
        }
        if (type == 10) {
            // Each item heals 300 hit points; other types are always taken whole.
            heal(count * statValue(10, 0));
        }
        return count;
    }

    void stopMoving() {
        walkGoal = null;
        if (action == WALK) {
            action = IDLE;
        }
        // A dead unit keeps its death animation.
        if (animation != null && health > 0) {
            animation.playAnimation(kind == TALKER ? 1 : 0, -1);
        }
    }

    /** Follows the hit points: a unit at 0 dies, and the player's death starts the fade out. */
    void refreshState() {
        // Dying runs once; the 1500 ms timer is how long the body stays before removal.
        if (health > 0 || action == DEAD) {
            return;
        }
        action = DEAD;
        timer = 1500;
        walkGoal = null;
        if (animation != null) {
            animation.playAnimation(3, -1);
        }
        if (kind == PLAYER) {
            dead = true;
            GameScreen.playerAlive = false;
            GameScreen.deathRestartPending = true;
        }
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    void enterIdleState() {
        stopMoving();
        action = IDLE;
    }

    void clearModes() {
        params[21] = 0;
        params[22] = 0;
        sniperModeStarted = false;
    }

    /** With no rounds left, the player falls back on the pistol. */
    void dropWeapon() {
        weapon[0] = 1;
        weapon[1] = 12;
        weapon[2] = 12;
        weapon[3] = 0;
        GameScreen.hudRedrawFlags |= 2;
    }

    void heal(int amount) {
        health = Math.min(maxHp, health + amount);
    }

    int getDirection() {
        return direction;
    }

    /** Covers 1/rate of the way to the point; the last step lands on it exactly. */
    void moveTowards(int x, int y, int rate) {
        if (scripted) {
            // a script owns this unit (the camera during a cutscene) until it lets go
            return;
        }
        // For example, rate 4 over 10 pixels (2560) moves 640; once the gap is under rate units
        // the quotient is 0 and the unit lands on the point, each axis on its own.
        int sx = (x - posX) / rate;
        int sy = (y - posY) / rate;
        posX = sx == 0 ? x : posX + sx;
        posY = sy == 0 ? y : posY + sy;
    }

    void updateScreenPos() {
        // World pixels minus the scroll of layer 1.
        screenX = MathUtil.toPixels(posX) - Sprite.layerX(1);
        screenY = MathUtil.toPixels(posY) - Sprite.layerY(1);
    }
}
