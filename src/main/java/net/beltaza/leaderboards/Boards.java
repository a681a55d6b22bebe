/*
 * Collects one value per account for every board and ranks them into an immutable snapshot that
 * readers take without locking. trigger claims the building flag, then either scanOffThread loops
 * slice on an async thread or step reschedules itself one tick at a time on the main thread. Both
 * share one Run, whose cursor moves through the account list fixed by newRun. When the cursor
 * reaches the end, publish calls buildSnapshot, which ranks each board through buildBoard and
 * swaps the volatile current field in one write. stop sets the stopping flag that both scan paths
 * check, and start clears it again.
 */
package net.beltaza.leaderboards;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.beltaza.leaderboards.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Ranks every player on every board.
 *
 * <p>Every board sorts the same pool of accounts (the {@link Roster}) by its
 * own number: a PlaceholderAPI expression resolved per account, a Vault
 * balance, or a Vanilla counter read from the account's stats file.
 *
 * <p>A rebuild walks the roster in slices. Off the main thread it sleeps a
 * configurable pause between slices; on the main thread it runs one slice per
 * tick within a time budget. A trigger while a rebuild is running is dropped
 * and counted. Readers always see the last finished snapshot.
 */
public final class Boards {

    /** One ranked account on one board. */
    public record Row(UUID id, String name, double value, String display) {}

    /** One account's standing: its rank and how to show its value. */
    public record Standing(int rank, double value, String display) {}

    /** Everything about one board that the menus and commands need. */
    public record Board(String id, List<Row> top, Map<UUID, Standing> standings, double total) {
        /**
         * Returned by board for ids absent from the snapshot, so callers get empty lists and a
         * zero total instead of null.
         */
        static final Board EMPTY = new Board("", List.of(), Map.of(), 0);
    }

    /** An immutable view of all boards after one rebuild - readers never block. */
    public record Snapshot(Map<String, Board> boards, int accounts, long builtAt) {
        /**
         * builtAt of 0 marks the never-built state that ready and age test for.
         */
        static final Snapshot EMPTY = new Snapshot(Map.of(), 0, 0);
    }

    private final LeaderboardsPlugin plugin;
    private final Roster roster;
    private final VanillaStats stats;

    /** Replaced as a whole after each finished rebuild. */
    private volatile Snapshot current = Snapshot.EMPTY;
    /**
     * Guards against overlapping rebuilds: trigger sets it with compareAndSet, and every exit of
     * scanOffThread and step clears it again, as does stop when it cancels a waiting step.
     */
    private final AtomicBoolean building = new AtomicBoolean();
    /**
     * Checked before every slice, so a stop abandons a running scan without publishing its partial
     * rows.
     */
    private volatile boolean stopping;
    private Scheduler.Task timer;
    /**
     * The next one-tick step in main-thread mode, kept so stop can cancel it.
     */
    private Scheduler.Task pendingSlice;
    private Scheduler.Task retryTask;

    /**
     * Economy retries since the last start; retryLater stops at 12.
     */
    private int startupRetries;

    private volatile List<BoardDef> defs = List.of();
    private volatile boolean needsEconomy;
    private volatile int size = 100;
    /**
     * The day limit; each run turns it into an epoch-millisecond cutoff for the roster snapshot,
     * and 0 or less turns the filter off.
     */
    private volatile int notSeenDays;
    private volatile Set<String> hiddenNames = Set.of();
    private volatile boolean offMainThread = true;
    private volatile int sliceSize = 250;
    private volatile long slicePauseMillis = 20;
    /** The time budget of one main-thread slice. */
    private volatile long sliceBudgetNanos = TimeUnit.MILLISECONDS.toNanos(5);
    /**
     * Parses placeholder text into numbers and supplies the formatter each run captures.
     */
    private volatile Values values;

    /**
     * Counts triggers dropped because a rebuild was already running.
     */
    private volatile int overlapsSkipped;
    private volatile long lastDurationMillis;

    public Boards(LeaderboardsPlugin plugin, Roster roster, VanillaStats stats) {
        this.plugin = plugin;
        this.roster = roster;
        this.stats = stats;
        // Default values until applySettings supplies the configured ones, so newRun and valueOf
        // always have a Values instance.
        values = Values.from(null, new String[] {"d", "h", "m"});
    }

    /** Applies all runtime settings; the next rebuild uses them. */
    public void applySettings(List<BoardDef> defs, Values values, int size, int notSeenDays,
            Set<String> hiddenNames, boolean offMainThread, int sliceSize,
            long slicePauseMillis, long sliceBudgetMillis) {
        // List.copyOf gives an unmodifiable copy, so the caller's list cannot change under a
        // running scan.
        this.defs = List.copyOf(defs);
        this.values = values;
        // At least 1, so every board's top list can hold at least its leader.
        this.size = Math.max(1, size);
        this.notSeenDays = notSeenDays;
        this.hiddenNames = hiddenNames;
        this.offMainThread = offMainThread;
        this.sliceSize = Math.max(1, sliceSize);
        this.slicePauseMillis = Math.max(0, slicePauseMillis);
        // A budget of 0 ms is raised to 1 ms, which is 1,000,000 ns.
        this.sliceBudgetNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(1, sliceBudgetMillis));

        // Only a Vanilla-source MONEY board reads Vault, so trigger waits for the economy only
        // when such a board exists.
        boolean need = false;
        for (BoardDef def : this.defs) {
            need |= def.vanilla() == BoardDef.Vanilla.MONEY && def.source() == BoardDef.Source.VANILLA;
        }
        this.needsEconomy = need;
    }

    public List<BoardDef> definitions() {
        return defs;
    }

    /**
     * Case-insensitive lookup in definition order; the first match wins, and null means no board
     * has that id.
     */
    public BoardDef definition(String id) {
        for (BoardDef def : defs) {
            if (def.id().equalsIgnoreCase(id)) {
                return def;
            }
        }
        return null;
    }

    /** Starts the cycle (first rebuild immediately) and the timer. */
    public void start(int intervalSeconds) {
        // Cancels any earlier timer, slice or retry, so calling start again never leaves two
        // timers running.
        stop();
        stopping = false;
        startupRetries = 0;
        // 20 ticks per second with a floor of 200 ticks (10 s); 60 s gives 1200 ticks, and the
        // long multiply keeps large values from overflowing.
        long ticks = Math.max(200, intervalSeconds * 20L);
        // The first rebuild starts now; the timer's first run comes one full interval later.
        trigger();
        timer = Scheduler.timer(plugin, this::trigger, ticks, ticks);
    }

    public void stop() {
        stopping = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (pendingSlice != null) {
            pendingSlice.cancel();
            pendingSlice = null;
            // The cancelled step can no longer release the flag itself.
            building.set(false);
        }
        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
    }

    /** Starts a rebuild immediately - dropped if one is already running. */
    public void trigger() {
        // Stopped or no boards: nothing is built and no retry is scheduled.
        if (stopping || defs.isEmpty()) {
            return;
        }
        if (needsEconomy && !plugin.economyReady()) {
            // The economy is not available yet - try again soon.
            retryLater();
            return;
        }
        // The atomic claim means only one of two racing triggers starts a scan; the other is
        // counted as skipped.
        if (!building.compareAndSet(false, true)) {
            overlapsSkipped++;
            return;
        }
        stats.prepare();
        if (offMainThread) {
            Scheduler.async(plugin, this::scanOffThread);
        } else {
            // A null run makes step create the Run itself, on the main thread.
            step(null);
        }
    }

    /** Re-checks the economy every 5s for up to a minute, then lets the interval win. */
    private void retryLater() {
        // 12 retries of 100 ticks (5 s each) cover about a minute; once a snapshot exists the
        // timer alone drives rebuilds.
        if (ready() || startupRetries >= 12) {
            return; // already built once or out of retries - the regular interval takes over
        }
        startupRetries++;
        retryTask = Scheduler.later(plugin, this::trigger, 100);
    }

    /** True once the first rebuild has finished. */
    public boolean ready() {
        return current.builtAt() != 0;
    }

    /** True while a rebuild is running. */
    public boolean rebuilding() {
        return building.get();
    }

    public int overlapsSkipped() {
        return overlapsSkipped;
    }

    public long lastDurationMillis() {
        return lastDurationMillis;
    }

    // ======================================================================
    // Reading - from any thread, always against the current snapshot.
    // ======================================================================

    public Board board(String id) {
        Board b = current.boards().get(id);
        return b == null ? Board.EMPTY : b;
    }

    public List<Row> top(String id) {
        return board(id).top();
    }

    public Standing standing(String id, UUID uuid) {
        // A null uuid returns null before the lookup, because maps built with Map.copyOf throw on
        // a null key.
        return uuid == null ? null : board(id).standings().get(uuid);
    }

    /** 1-based rank on the board, or 0 if the account does not appear on it. */
    public int rank(String id, UUID uuid) {
        Standing standing = standing(id, uuid);
        return standing == null ? 0 : standing.rank();
    }

    public int accounts() {
        return current.accounts();
    }

    /** Age of the current snapshot in milliseconds (-1 if it was never built). */
    public long age() {
        long built = current.builtAt();
        // A snapshot finished 1500 ms ago reports 1500; never built reports -1.
        return built == 0 ? -1 : System.currentTimeMillis() - built;
    }

    // ======================================================================
    // The scan.
    // ======================================================================

    private static final class Run {
        /**
         * Accounts in scan order, fixed for the whole run.
         */
        final List<Roster.Entry> candidates;
        final List<BoardDef> defs;
        /**
         * One row list per board id, in definition order, each presized to the number of
         * candidates.
         */
        final Map<String, List<Row>> rows = new LinkedHashMap<>();
        final Values.Fmt format;
        /**
         * Decided once per run, so slice can skip every stats-file read when no board uses one.
         */
        final boolean anyStatsFile;
        /**
         * Taken at creation, so the recorded duration includes pauses between slices and tick
         * waits.
         */
        final long startedAt = System.currentTimeMillis();
        /**
         * Index of the next candidate; only slice advances it, so the next slice resumes where the
         * last one stopped.
         */
        int cursor;

        Run(List<Roster.Entry> candidates, List<BoardDef> defs, Values.Fmt format) {
            this.candidates = candidates;
            this.defs = defs;
            this.format = format;
            boolean stats = false;
            for (BoardDef def : defs) {
                rows.put(def.id(), new ArrayList<>(candidates.size()));
                stats |= def.needsStatsFile();
            }
            this.anyStatsFile = stats;
        }
    }

    private Run newRun() {
        // Boards and formatter are fixed here, so applySettings during a scan only affects the
        // next run; slice size and budget are still read live. With 30 days the cutoff is now
        // minus 2,592,000,000 ms; zero or negative days turns the filter off.
        long notSeenBefore = notSeenDays <= 0 ? 0
                : System.currentTimeMillis() - TimeUnit.DAYS.toMillis(notSeenDays);
        return new Run(roster.snapshot(notSeenBefore, hiddenNames), defs, values.formatter());
    }

    /** Runs the whole scan on the async thread, pausing between slices. */
    private void scanOffThread() {
        try {
            Run run = newRun();
            // The pause is read once per scan, while sliceSize is reread on every loop pass.
            long pause = slicePauseMillis;
            // Long.MAX_VALUE turns off the time budget, so each async slice handles exactly
            // sliceSize accounts: 1000 accounts at 250 means four slices with three pauses between
            // them.
            while (!stopping && !slice(run, sliceSize, Long.MAX_VALUE)) {
                if (pause > 0) {
                    Thread.sleep(pause);
                }
            }
            // A stop during the scan discards the partial rows, and the previous snapshot stays in
            // place.
            if (!stopping) {
                publish(run);
            }
        } catch (InterruptedException e) {
            // Interrupted - nothing to publish; keep the interrupt flag set.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // A failure must not take the whole rebuild down - the previous
            // snapshot stays up.
            plugin.getLogger().log(Level.WARNING,
                    "The leaderboards could not be rebuilt - the previous ones stay up", e);
        } finally {
            // Cleared on every outcome, including failure, so later triggers are not dropped
            // forever.
            building.set(false);
        }
    }

    /**
     * Sync mode: one slice per tick, returning the main thread between slices
     * so the TPS stay untouched.
     */
    private void step(Run run) {
        // Stopped between ticks: no further step will run, so the flag has to be released here.
        if (stopping) {
            building.set(false);
            return;
        }
        // The same Run travels from tick to tick inside the scheduled lambda.
        Run scan = run == null ? newRun() : run;
        boolean done;
        try {
            done = slice(scan, sliceSize, sliceBudgetNanos);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING,
                    "The leaderboards could not be rebuilt - the previous ones stay up", e);
            building.set(false);
            return;
        }
        if (done) {
            publish(scan);
            building.set(false);
        } else {
            // The building flag stays set while waiting, so timer triggers in between are counted
            // as skipped.
            pendingSlice = Scheduler.later(plugin, () -> step(scan), 1L);
        }
    }

    /**
     * Processes up to {@code count} accounts - and stops early once it has spent
     * more than {@code budgetNanos} (the clock is checked every 32 accounts).
     *
     * @return true once the roster has been walked completely
     */
    private boolean slice(Run run, int count, long budgetNanos) {
        long started = System.nanoTime();
        int done = 0;
        // Ends at count accounts or at the end of the list, whichever comes first.
        while (run.cursor < run.candidates.size() && done < count) {
            Roster.Entry entry = run.candidates.get(run.cursor++);
            OfflinePlayer player = Bukkit.getOfflinePlayer(entry.id());
            // Only read a stats FILE when a board actually uses a file
            // counter - never a disk read per account unless asked for.
            VanillaStats.Counters counters = run.anyStatsFile
                    ? stats.read(entry.id()) : VanillaStats.Counters.NONE;
            for (BoardDef def : run.defs) {
                double value = valueOf(def, player, counters);
                // Every board gets one row for every account, so each list ends with
                // candidates.size() rows.
                run.rows.get(def.id())
                        .add(new Row(entry.id(), entry.name(), value, run.format.apply(def.kind(), value)));
            }
            done++;
            // Every 32 accounts: if the slice already spent its budget,
            // yield here and continue in the next one.
            if ((done & 31) == 0 && System.nanoTime() - started > budgetNanos) {
                break;
            }
        }
        // True only when the cursor has passed the last candidate, which tells both callers to
        // publish.
        return run.cursor >= run.candidates.size();
    }

    private double valueOf(BoardDef def, OfflinePlayer player, VanillaStats.Counters counters) {
        // Placeholder boards resolve their expression for this player and parse the text; all
        // others are Vanilla, where MONEY asks Vault and the rest read the counters.
        if (def.source() == BoardDef.Source.PLACEHOLDER) {
            return values.parse(PapiText.apply(player, def.placeholder()));
        }
        if (def.vanilla() == BoardDef.Vanilla.MONEY) {
            return plugin.balance(player);
        }
        return counters.of(def.vanilla());
    }

    /** Turns the finished scan into the new snapshot and records how long it took. */
    private void publish(Run run) {
        // One volatile write swaps every board at once, so a reader sees either the whole old
        // snapshot or the whole new one.
        current = buildSnapshot(run.defs, run.rows, run.candidates.size());
        lastDurationMillis = System.currentTimeMillis() - run.startedAt;
    }

    /** Sorts the collected rows into boards. */
    Snapshot buildSnapshot(List<BoardDef> defs, Map<String, List<Row>> rows, int accounts) {
        // Map.copyOf below does not keep this insertion order, so iteration order over the
        // snapshot's boards is unspecified.
        Map<String, Board> boards = new LinkedHashMap<>();
        for (BoardDef def : defs) {
            List<Row> list = rows.get(def.id());
            // A board with no collected rows still appears in the snapshot, as an empty board.
            if (list == null) {
                list = new ArrayList<>();
            }
            // Without a plugin instance equal values always share a rank.
            boolean unique = plugin != null && plugin.uniqueRanks();
            boards.put(def.id(), buildBoard(def.id(), def.minimum(), list, unique));
        }
        return new Snapshot(Map.copyOf(boards), accounts, System.currentTimeMillis());
    }

    /** Sorts one board's rows: best first, equal values share a rank, top {@code size} kept. */
    Board buildBoard(String id, double minimum, List<Row> rows) {
        // Same ranking with shared ranks for equal values.
        return buildBoard(id, minimum, rows, false);
    }

    /**
     * @param unique false: equal values share a rank like in sports.
     *               true: every account gets its own rank.
     */
    Board buildBoard(String id, double minimum, List<Row> rows, boolean unique) {
        // Sorted in place, highest first; List.sort is stable, so equal values keep their scan
        // order, which sets their order on the list and their ranks under unique ranks.
        rows.sort(Comparator.comparingDouble(Row::value).reversed());
        Map<UUID, Standing> standings = new HashMap<>(Math.max(16, rows.size() * 2));
        List<Row> top = new ArrayList<>(Math.min(size, rows.size()));
        double sum = 0;
        // NaN equals no value, so the first row always starts a new rank, rank 1.
        double last = Double.NaN;
        int rank = 0;
        for (int i = 0; i < rows.size(); i++) {
            // Shared ranks turn values 50, 50, 40 into ranks 1, 1, 3; unique ranks give 1, 2, 3.
            Row row = rows.get(i);
            // Equal values share a rank - unless unique ranks are configured:
            // then every account sits alone at its position, counted from the top.
            rank = (unique || row.value() != last) ? i + 1 : rank;
            last = row.value();
            standings.put(row.id(), new Standing(rank, row.value(), row.display()));
            // The total sums every account, including those below the minimum or past the top
            // list.
            sum += row.value();
            // Values below the board's minimum stay off the top list
            // (they still keep their standing).
            if (top.size() < size && row.value() >= minimum) {
                top.add(row);
            }
        }
        // Immutable copies, so snapshot readers on any thread cannot change a board.
        return new Board(id, List.copyOf(top), Map.copyOf(standings), sum);
    }
}
