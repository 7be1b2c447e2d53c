package yuzbirserver;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralreren.ConnectionBase;
import ralreren.Module;

/**
 * Stand-in for the game's server, which is not part of this project and is not rebuilt. It
 * plays 101 okey with the app over ralreren: accounts and the room in memory, tables of four
 * seats where computer players ("Bilgisayar") fill the empty ones. Each method takes the
 * client's values plus the ConnectionBase last and answers with the client's GameManager_*
 * calls. Only connections from this machine are served.
 */
public class YuzbirManager extends Module {

    /** The port res/values/settings.xml names for the app. */
    public static final int PORT = 5101;
    static final String COMPUTER = "Bilgisayar";

    // settings
    public String serverVersion = "1.0", announcement = "";
    public int startPoints = 1000, startCredit = 10, totalRound = 7;
    public long firstMoveTime = 71000, moveTime = 46000, openTime = 30000;

    final Map<String, Account> accounts = new HashMap<>();
    final Map<ConnectionBase, Account> online = new HashMap<>();
    final List<Table> tables = new ArrayList<>();
    int nextTableId = 1;

    static class Account {
        String name, device;
        int points, credit, seat;
        boolean paid;
        ConnectionBase cb;
        Table table;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        ConnectionBase.configServer(port, new YuzbirManager());
        System.out.println("YuzbirManager stand-in listening on port " + port + " (loopback connections only)");
    }

    @Override
    public synchronized void start(ConnectionBase cb) {
        if (!((InetSocketAddress) cb.session.getRemoteAddress()).getAddress().isLoopbackAddress()) {
            cb.closeConnection();
        }
    }

    @Override
    public synchronized void end(ConnectionBase cb) {
        logout(cb);
    }

    static void send(Account a, String method, Object... params) {
        if (a != null && a.cb != null) {
            a.cb.invokeMethod("GameManager_" + method, params);
        }
    }

    void toOthers(Account a, String method, Object... params) {
        for (Account o : online.values()) {
            if (o != a) {
                send(o, method, params);
            }
        }
    }

    static void log(String s) {
        System.out.println("server stand-in: " + s);
    }

    // ---- accounts and the room

    public synchronized void takeData(String deviceId, ConnectionBase cb) {
        Account a = accounts.get(deviceId);
        if (a == null) {
            cb.invokeMethod("GameManager_askAccountName", new Object[0]);
        } else {
            login(a, cb);
        }
    }

    public synchronized void createAccount(String name, String deviceId, String id, ConnectionBase cb) {
        name = name.trim();
        if (name.isEmpty() || byName(name) != null) {
            cb.invokeMethod("GameManager_askAccountNameAgain",
                    new Object[] {name.isEmpty() ? "Bir ad yazın." : name + " adı alınmış."});
            return;
        }
        Account a = new Account();
        a.name = name;
        a.device = deviceId;
        a.points = startPoints;
        a.credit = startCredit;
        accounts.put(deviceId, a);
        log("account " + name + " for " + id);
        login(a, cb);
    }

    Account byName(String name) {
        for (Account a : accounts.values()) {
            if (a.name.equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    void login(Account a, ConnectionBase cb) {
        a.cb = cb;
        online.put(cb, a);
        List<Account> all = new ArrayList<>(online.values());
        String[] names = new String[all.size()], devices = new String[all.size()];
        int[] statuses = new int[all.size()], points = new int[all.size()];
        for (int i = 0; i < all.size(); i++) {
            names[i] = all.get(i).name;
            devices[i] = all.get(i).device;
            statuses[i] = status(all.get(i));
            points[i] = all.get(i).points;
        }
        send(a, "setPlayersData", a.name, a.points, names, statuses, points, devices, online.size());
        toOthers(a, "playerLoggedIn", a.name, status(a), a.points, a.device);
        if (a.table != null) {
            Table t = a.table;
            send(a, "setTableData", t.id, t.players(), t.names(), a.seat);
            t.sendGameData(a);
        }
    }

    void logout(ConnectionBase cb) {
        Account a = online.remove(cb);
        if (a != null) {
            a.cb = null;
            toOthers(a, "playerLoggedOut", a.name);
        }
    }

    public synchronized void quit(ConnectionBase cb) {
        logout(cb);
    }

    public synchronized void getOnline(ConnectionBase cb) {
        cb.invokeMethod("GameManager_online", new Object[] {online.size()});
    }

    public synchronized void checkVersion(String version, ConnectionBase cb) {
        cb.invokeMethod("GameManager_checkVersion", new Object[] {serverVersion});
    }

    public synchronized void getAnnouncement(ConnectionBase cb) {
        if (!announcement.isEmpty()) {
            cb.invokeMethod("GameManager_globalMessage", new Object[] {announcement});
        }
    }

    public synchronized void getCredits(ConnectionBase cb) {
        Account a = online.get(cb);
        if (a != null) {
            send(a, "setCredits", a.credit);
        }
    }

    /** The store's word that a purchase went through; only a test calls it. */
    public synchronized void purchase(String name, int credits) {
        Account a = byName(name);
        a.paid = true;
        a.credit += credits;
        send(a, "purchaseCompleted");
        send(a, "removeAd");
    }

    public synchronized void removeAd(ConnectionBase cb) {
        adRemoved(cb);
    }

    public synchronized void adRemoved(ConnectionBase cb) {
        Account a = online.get(cb);
        if (a != null && a.paid) {
            send(a, "removeAd");
        }
    }

    public void unl(ConnectionBase cb) {
        log("unl");
    }

    public void checkMe(String id, ConnectionBase cb) {
        log("checkMe " + id);
    }

    public void complaint(String name, String message, ConnectionBase cb) {
        log("complaint about " + name + ": " + message);
    }

    public void lowerScore(int score, ConnectionBase cb) {
        log("lowerScore " + score);
    }

    public void nameChanged(String username, ConnectionBase cb) {
        log("nameChanged " + username);
    }

    public synchronized void changeName(String newName, ConnectionBase cb) {
        Account a = online.get(cb);
        if (a == null) {
            return;
        }
        if (newName.trim().isEmpty() || byName(newName) != null) {
            send(a, "nameTaken");
            return;
        }
        a.name = newName;
        if (a.table != null) {
            for (Account o : a.table.seats) {
                if (o != a) {
                    send(o, "nameChanged", a.seat, newName);
                }
            }
        }
        send(a, "nameChanged");
    }

    static int status(Account a) {
        return a.table == null ? 0 : a.table.freeSeat() > 0 ? 1 : 2;
    }

    void statusChanged(Table t, Account left) {
        List<Account> changed = new ArrayList<>();
        Collections.addAll(changed, t.seats);
        changed.add(left);
        for (Account a : changed) {
            if (a != null && a.cb != null) {
                toOthers(a, "playerStatusChanged", a.name, status(a), a.points);
            }
        }
    }

    // ---- tables

    public synchronized void sit(ConnectionBase cb) {
        Account a = online.get(cb);
        if (a == null || a.table != null) {
            return;
        }
        for (Table t : tables) {
            if (t.freeSeat() > 0) {
                t.seat(a);
                return;
            }
        }
        Table t = new Table();
        tables.add(t);
        t.seat(a);
    }

    public synchronized void sitNextTo(String name, ConnectionBase cb) {
        Account a = online.get(cb), next = byName(name);
        if (a != null && a.table == null && next != null && next.table != null && next.table.freeSeat() > 0) {
            next.table.seat(a);
        } else {
            sit(cb);
        }
    }

    public synchronized void gotoRoom(ConnectionBase cb) {
        Account a = online.get(cb);
        if (a != null && a.table != null) {
            a.table.leave(a);
        }
    }

    public synchronized void newGame(ConnectionBase cb) {
        gotoRoom(cb);
        sit(cb);
    }

    public synchronized void tableChat(String message, ConnectionBase cb) {
        Account a = online.get(cb);
        if (a != null && a.table != null) {
            a.table.toAll("tableChat", a.seat, message);
        }
    }

    public synchronized void silence(int seat, ConnectionBase cb) {
        Account a = online.get(cb);
        if (a != null && a.table != null) {
            send(a, "silence", a.seat, seat);
            send(a.table.seats[seat], "silence", a.seat, seat);
        }
    }

    public synchronized void ping(ConnectionBase cb) {
        Account a = online.get(cb);
        Table t = a == null ? null : a.table;
        if (t != null && System.currentTimeMillis() > t.turnStart + t.limit) {
            log("time is up for seat " + t.turn);
            t.playTurn();
        }
    }

    public synchronized void game(String name, Object[] p, ConnectionBase cb) {
        Account a = online.get(cb);
        Table t = a == null ? null : a.table;
        if (t == null || t.turn != a.seat) {
            log(name + " out of turn");
            return;
        }
        t.play(a.seat, name, p);
    }

    /** A table of seats 1-4; an empty seat is a computer's. */
    class Table {
        final int id = nextTableId++;
        final Account[] seats = new Account[5];
        int round, turn, starter = 0, indicator, okeyFace, lastDrawn;
        boolean drawn, tookLeft;
        long turnStart, limit;
        List<Integer> pile = new ArrayList<>();
        List<List<Integer>> hands = new ArrayList<>(), discards = new ArrayList<>();
        List<List<Integer>> board = new ArrayList<>(), twinBoard = new ArrayList<>();
        int[] scores = new int[4], penalties = new int[4];
        boolean[] opened = new boolean[5], twin = new boolean[5];

        int freeSeat() {
            for (int s = 1; s <= 4; s++) {
                if (seats[s] == null) {
                    return s;
                }
            }
            return 0;
        }

        int[] players() {
            int[] p = new int[5];
            for (int s = 1; s <= 4; s++) {
                p[s] = seats[s] == null ? 0 : 1;
            }
            return p;
        }

        String[] names() {
            String[] n = {"", COMPUTER, COMPUTER, COMPUTER, COMPUTER};
            for (int s = 1; s <= 4; s++) {
                if (seats[s] != null) {
                    n[s] = seats[s].name;
                }
            }
            return n;
        }

        void toAll(String method, Object... params) {
            for (Account a : seats) {
                send(a, method, params);
            }
        }

        void seat(Account a) {
            int s = freeSeat();
            seats[s] = a;
            a.table = this;
            a.seat = s;
            send(a, "setTableData", id, players(), names(), s);
            for (Account o : seats) {
                if (o != a) {
                    send(o, "playerEntered", s, a.name);
                }
            }
            statusChanged(this, null);
            if (round == 0) {
                round = 1;
                deal();
            } else {
                sendGameData(a);
            }
        }

        void leave(Account a) {
            toAll("playerLeft", a.seat);
            seats[a.seat] = null;
            a.table = null;
            toAll("playerEntered", a.seat, COMPUTER);
            statusChanged(this, a);
            if (Arrays.stream(players()).sum() == 0) {
                tables.remove(this);
            } else {
                playComputers();
            }
        }

        void sendGameData(Account a) {
            if (turn == a.seat && !drawn) {
                draw(a.seat);
            }
            send(a, "setGameData", indicator, turn, pile.size(), (int) (turnStart / 1000), ids(hands.get(a.seat)),
                    scores, round, groups(board), groups(twinBoard), opened[a.seat] ? 1 : 0, twin[a.seat] ? 1 : 0);
        }

        void deal() {
            pile.clear();
            hands.clear();
            discards.clear();
            board.clear();
            twinBoard.clear();
            penalties = new int[4];
            opened = new boolean[5];
            twin = new boolean[5];
            for (int no = 1; no <= 13; no++) {
                for (int color = 1; color <= 4; color++) {
                    pile.add(no * 100 + color * 10 + 1);
                    pile.add(no * 100 + color * 10 + 2);
                }
            }
            pile.add(1);
            pile.add(2);
            Collections.shuffle(pile);
            // The indicator is shown from the bottom of the pile and is drawn last.
            int bottom = pile.size() - 1;
            while (pile.get(bottom) <= 2) {
                bottom--;
            }
            Collections.swap(pile, bottom, pile.size() - 1);
            indicator = pile.get(pile.size() - 1);
            int no = indicator / 100 % 13 + 1;
            okeyFace = no * 100 + indicator / 10 % 10 * 10;
            starter = starter % 4 + 1;
            for (int s = 0; s <= 4; s++) {
                hands.add(new ArrayList<>());
                discards.add(new ArrayList<>());
                for (int i = 0; s > 0 && i < (s == starter ? 22 : 21); i++) {
                    hands.get(s).add(pile.remove(0));
                }
            }
            turn = starter;
            lastDrawn = hands.get(starter).get(21);
            drawn = true;
            tookLeft = false;
            turnStart = System.currentTimeMillis();
            limit = firstMoveTime;
            for (int s = 1; s <= 4; s++) {
                send(seats[s], "gameStarted", round, indicator, starter);
                send(seats[s], "handoutCheckers", ids(hands.get(s)));
            }
            playComputers();
        }

        void newHand() {
            round++;
            if (round > totalRound) {
                toAll("gameFinished");
                round = 1;
                scores = new int[4];
            }
            deal();
        }

        void play(int seat, String name, Object[] p) {
            List<Integer> hand = hands.get(seat);
            switch (name) {
                case "takeFromTable":
                    if (!drawn) {
                        draw(seat);
                    }
                    break;
                case "takeFromLeft":
                    List<Integer> left = discards.get(leftOf(seat));
                    if (!drawn && !left.isEmpty()) {
                        lastDrawn = left.remove(left.size() - 1);
                        hand.add(lastDrawn);
                        drawn = tookLeft = true;
                        send(seats[seat], "takenFromLeft", lastDrawn);
                        toAll("takenFromLeft");
                    }
                    break;
                case "putBackChecker":
                    if (tookLeft) {
                        hand.remove((Integer) lastDrawn);
                        discards.get(leftOf(seat)).add(lastDrawn);
                        drawn = tookLeft = false;
                        toAll("putBackChecker", lastDrawn);
                    }
                    break;
                case "throwChecker":
                    if (drawn && hand.contains(p[0])) {
                        throwChecker(seat, (Integer) p[0]);
                    }
                    break;
                case "openHand":
                    List<List<Integer>> groups = parse((String) p[0]);
                    boolean pairs = true;
                    for (List<Integer> g : groups) {
                        hand.removeAll(g);
                        pairs &= g.size() == 2;
                    }
                    (pairs ? twinBoard : board).addAll(groups);
                    opened[seat] = true;
                    twin[seat] = pairs;
                    limit += openTime;
                    toAll("handOpen", p[0], pairs ? 1 : 0);
                    break;
                case "addBoard":
                    int id = (Integer) p[0];
                    List<Integer> g = board.get((Integer) p[1]);
                    g.add(id);
                    if (!valid(g)) {
                        g.remove(g.size() - 1);
                        g.add(0, id);
                    }
                    hand.remove((Integer) id);
                    toAll("addBoard", id, groups(board));
                    break;
                case "addTwinBoard":
                    List<Integer> pair = new ArrayList<>(List.of((Integer) p[0], (Integer) p[1]));
                    hand.removeAll(pair);
                    twinBoard.add(pair);
                    toAll("addTwinBoard", p[0], p[1], groups(twinBoard));
                    break;
                case "replaceOkey":
                    replaceOkey(seat, (Integer) p[0]);
                    break;
                case "penalty":
                    penalties[seat - 1] += 51;
                    toAll("penalty", seat);
                    break;
                case "finish":
                    int[] handScores = new int[4];
                    for (int s = 1; s <= 4; s++) {
                        for (int c : hands.get(s)) {
                            handScores[s - 1] += face(c) / 100;
                        }
                        handScores[s - 1] = s == seat ? -101 : handScores[s - 1] + penalties[s - 1];
                        scores[s - 1] += handScores[s - 1];
                    }
                    toAll("handFinished", handScores);
                    newHand();
                    break;
                default:
                    log("unknown move " + name);
            }
        }

        void draw(int seat) {
            lastDrawn = pile.remove(0);
            hands.get(seat).add(lastDrawn);
            drawn = true;
            send(seats[seat], "takenFromTable", lastDrawn);
            toAll("takenFromTable");
        }

        void throwChecker(int seat, int id) {
            hands.get(seat).remove((Integer) id);
            discards.get(seat).add(id);
            toAll("checkerThrown", id, seat);
            turn = seat % 4 + 1;
            drawn = tookLeft = false;
            turnStart = System.currentTimeMillis();
            limit = moveTime;
            if (pile.isEmpty()) {
                toAll("checkersRunOut");
                newHand();
            } else {
                playComputers();
            }
        }

        /** Each computer in turn draws from the pile and throws the checker it drew. */
        void playComputers() {
            if (seats[turn] == null && tables.contains(this)) {
                playTurn();
            }
        }

        /** Plays the seat in turn: a draw if it has not drawn, then a throw of the checker drawn last. */
        void playTurn() {
            if (!drawn) {
                draw(turn);
            }
            throwChecker(turn, lastDrawn);
        }

        /** The seat whose discards are this seat's left pile. */
        int leftOf(int seat) {
            return seat == 1 ? 4 : seat - 1;
        }

        void replaceOkey(int seat, int id) {
            for (List<List<Integer>> groups : List.of(board, twinBoard)) {
                for (List<Integer> g : groups) {
                    for (int i = 0; i < g.size(); i++) {
                        int okey = g.get(i);
                        if (wild(okey)) {
                            g.set(i, id);
                            if (groups == board ? valid(g) && (run(g) || g.size() == 4) : pair(g)) {
                                List<Integer> hand = hands.get(seat);
                                if (hand.remove((Integer) id)) {
                                    hand.add(okey);
                                }
                                toAll("okeyReplaced", id);
                                return;
                            }
                            g.set(i, okey);
                        }
                    }
                }
            }
        }

        /** The face a checker shows: a false okey shows the okey's. */
        int face(int id) {
            return id <= 2 ? okeyFace : id - id % 10;
        }

        boolean wild(int id) {
            return id > 2 && face(id) == okeyFace;
        }

        boolean valid(List<Integer> g) {
            List<Integer> reversed = new ArrayList<>(g);
            Collections.reverse(reversed);
            return run(g) || run(reversed) || set(g);
        }

        boolean run(List<Integer> g) {
            int start = 1, color = 0;
            for (int i = 0; i < g.size(); i++) {
                int f = face(g.get(i));
                if (wild(g.get(i))) {
                    continue;
                }
                if (color == 0) {
                    start = f / 100 - i;
                    color = f / 10 % 10;
                } else if (f / 100 != start + i || f / 10 % 10 != color) {
                    return false;
                }
            }
            return g.size() >= 3 && start >= 1 && start + g.size() - 1 <= 13;
        }

        boolean set(List<Integer> g) {
            List<Integer> colors = new ArrayList<>();
            int no = 0;
            for (int id : g) {
                int f = face(id);
                if (!wild(id)) {
                    if ((no != 0 && f / 100 != no) || colors.contains(f / 10 % 10)) {
                        return false;
                    }
                    no = f / 100;
                    colors.add(f / 10 % 10);
                }
            }
            return g.size() >= 3 && g.size() <= 4;
        }

        boolean pair(List<Integer> g) {
            return wild(g.get(0)) || wild(g.get(1)) || face(g.get(0)) == face(g.get(1));
        }
    }

    static int[] ids(List<Integer> list) {
        int[] ids = new int[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i);
        }
        return ids;
    }

    /** Groups as GameManager reads them: ids separated by spaces, each group ending with '.'. */
    static String groups(List<List<Integer>> groups) {
        StringBuilder s = new StringBuilder();
        for (List<Integer> g : groups) {
            for (int id : g) {
                s.append(id).append(' ');
            }
            s.append('.');
        }
        return s.toString();
    }

    static List<List<Integer>> parse(String s) {
        List<List<Integer>> groups = new ArrayList<>();
        for (String group : s.split("\\.")) {
            List<Integer> g = new ArrayList<>();
            for (String id : group.trim().split(" +")) {
                if (!id.isEmpty()) {
                    g.add(Integer.parseInt(id));
                }
            }
            if (!g.isEmpty()) {
                groups.add(g);
            }
        }
        return groups;
    }
}
