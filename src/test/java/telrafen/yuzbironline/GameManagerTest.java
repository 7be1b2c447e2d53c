/*
 * Tests GameManager's rule logic under Robolectric: checker ids, the checks for runs, sets and
 * pairs, the text form of groups, placing and moving checkers in the hand, hand totals and
 * opening, and swapping an okey on the board. setUp builds the activity for each test and takes
 * its GameManager, then sets the static okey. Tests fill gm.hand, gm.board and gm.twinBoard
 * directly and call the methods on that state.
 */
package telrafen.yuzbironline;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the game rests on. Ids are no*100 + color*10 + copy; the okey here is 5 of color 3. */
@RunWith(RobolectricTestRunner.class)
public class GameManagerTest {

    /**
     * OKEY + 1 (532) is the okey's second copy and FALSE_OKEY + 1 (2) the second false okey; a
     * false okey has number 0 and takes the okey's face.
     */
    static final int OKEY = 531, FALSE_OKEY = 1;
    GameManager gm;

    @Before
    public void setUp() throws Exception {
        // commit() writes synchronously, so the port is stored before create() builds the activity
        // below.
        RuntimeEnvironment.getApplication().getSharedPreferences("yuzbironline", Context.MODE_PRIVATE)
                .edit().putInt("port", AppTest.freePort()).commit();
        gm = Robolectric.buildActivity(YuzbironlineActivity.class).create().get().gm;
        // Set after create(), so this value holds whatever create() may have left there; the field
        // is static and shared by every GameManager.
        GameManager.okey = new Checker(OKEY);
    }

    static Checker[] group(int... ids) {
        Checker[] g = new Checker[ids.length];
        for (int i = 0; i < ids.length; i++) {
            g[i] = new Checker(ids[i]);
        }
        return g;
    }

    /**
     * Puts one checker per id in consecutive slots from slot on; put replaces a checker already in
     * a slot.
     */
    void hand(int slot, int... ids) {
        for (int id : ids) {
            gm.hand.put(slot++, new Checker(id));
        }
    }

    @Test
    public void checkerIdsGiveNumberColorAndCopy() {
        Checker c = new Checker(1342);
        assertEquals(Arrays.asList(13, 4, 2), Arrays.asList(c.no, c.color, c.index));
        assertEquals(0, new Checker().index);
        assertEquals(0, new Checker(FALSE_OKEY).no);
        // same() matches number and color only, while equals also needs the copy, so 1342 and 1341
        // are the same but not equal.
        assertTrue(c.same(new Checker(1341)));
        assertNotEquals(c, new Checker(1341));
        assertEquals(new Checker(1342), c);
        assertEquals("1342", c.toString());
    }

    @Test
    public void runsSetsAndPairs() {
        assertTrue(GameManager.isSeries(group(311, 411, 511)));
        assertTrue(GameManager.isSeries(group(511, 411, 311)));
        assertFalse(GameManager.isSeries(group(311, 421, 511)));
        // The okey is wild: it stands for 4 here and for 3 below; 12, 13, okey fails because no
        // number follows 13.
        assertTrue(GameManager.isSeries(group(311, OKEY, 511)));
        assertTrue(GameManager.isSeries(group(OKEY, 411, 511)));
        assertFalse(GameManager.isSeries(group(1211, 1311, OKEY)));
        // A false okey is the 5 of color 3, not wild, so it fills 431 to 631 but breaks a color-1
        // run.
        assertTrue(GameManager.isSeries(group(431, FALSE_OKEY, 631)));
        assertFalse(GameManager.isSeries(group(411, FALSE_OKEY, 611)));
        // A set is one number in distinct colors, at most four checkers; the okey may fill a
        // color.
        assertTrue(GameManager.isColored(group(711, 721, 731, 741)));
        assertTrue(GameManager.isColored(group(711, OKEY, 741)));
        assertFalse(GameManager.isColored(group(711, 712, 721)));
        assertFalse(GameManager.isColored(group(711, 721, 731, 741, OKEY)));
        assertTrue(GameManager.isPer(group(711, 712), true));
        assertTrue(GameManager.isPer(group(711, OKEY), true));
        assertFalse(GameManager.isPer(group(711, 721), true));
        assertFalse(GameManager.isPer(group(311, 411), false));
    }

    @Test
    public void tryAddExtendsEitherEnd() {
        // A run grows at the top (611) or the bottom (211); 711 would leave a gap.
        assertTrue(GameManager.tryAdd(group(311, 411, 511), new Checker(611)));
        assertTrue(GameManager.tryAdd(group(311, 411, 511), new Checker(211)));
        assertFalse(GameManager.tryAdd(group(311, 411, 511), new Checker(711)));
        assertTrue(GameManager.tryAdd(group(711, 721, 731), new Checker(741)));
        assertFalse(GameManager.tryAdd(group(711, 721, 731, 741), new Checker(712)));
        // The false okey joins as 531, the next after 231 to 431.
        assertTrue(GameManager.tryAdd(group(231, 331, 431), new Checker(FALSE_OKEY)));
    }

    @Test
    public void groupsTravelAsText() {
        // Each id is followed by a space and each group ends with '.', so the text round-trips
        // exactly.
        ArrayList<Checker[]> groups = GameManager.getPers("101 102 103 .121 121 .");
        assertEquals(2, groups.size());
        assertEquals(new Checker(121), groups.get(1)[1]);
        assertEquals("101 102 103 .121 121 .", GameManager.getPers(groups));
        assertTrue(GameManager.getPers("").isEmpty());
    }

    @Test
    public void takeReservesThePlaceOrANeighbour() {
        // A filled slot 5 moves the reservation to 6, then to 4 once 6 is filled; with 4 to 6 all
        // filled take fails and takenPlace stays as it was.
        hand(5, 111);
        assertTrue(gm.take(5));
        assertEquals(6, gm.takenPlace);
        hand(6, 121);
        assertTrue(gm.take(5));
        assertEquals(4, gm.takenPlace);
        hand(4, 131);
        gm.takenPlace = -1;
        assertFalse(gm.take(5));
        assertEquals(-1, gm.takenPlace);
        assertTrue(gm.take(30));
        assertEquals(29, gm.takenPlace);
    }

    @Test
    public void movingSlidesTheRunOrGoesBack() {
        hand(0, 111, 211, 311, 411);
        Checker a = gm.hand.get(0), b = gm.hand.get(1), d = gm.hand.get(3);
        gm.moveChecker(a, 10, 0);
        assertSame(a, gm.hand.get(10));
        // Moving b onto the filled slot 2 pushes the checkers after it right, so 411 ends at slot
        // 4.
        gm.moveChecker(b, 2, 0);
        assertSame(b, gm.hand.get(2));
        assertSame(d, gm.hand.get(4));
        hand(25, 121, 221, 321, 421, 521);
        // With slots 25 to 29 full, a does not land on 25 and goes back to slot 10.
        gm.moveChecker(a, 25, 1);
        assertSame(a, gm.hand.get(10));
    }

    @Test
    public void handTotalCountsOkeysAndFalseOkeys() {
        hand(0, 1011, 1111, 1211);
        hand(4, 1111 + 1, OKEY, 911);
        hand(8, FALSE_OKEY, 511, 521);
        hand(12, OKEY + 1, 711, 721);
        hand(20, 141);
        // Runs 10-11-12 (33) and 11-okey-9 (30, okey as 10), the 5s set with the false okey (15)
        // and okey-7-7 as 7s (21); the lone 141 at slot 20 counts nothing, so 99.
        assertEquals(33 + 30 + 15 + 21, gm.calcHand());
        // With total as setUp left it no groups come back; set to 101, the four groups do.
        assertNull(gm.getPers(false));
        gm.total = 101;
        assertEquals(4, gm.getPers(false).size());
        gm.hand.remove(20);
        assertEquals("the last group is kept back", 3, gm.getPers(false).size());
    }

    @Test
    public void okeysCountAsTheNumbersTheyStandFor() {
        hand(0, 331, 431, FALSE_OKEY, OKEY);
        hand(5, FALSE_OKEY + 1, OKEY + 1, 521);
        hand(20, 141);
        // 3-4-false okey-okey is a color-3 run where the false okey counts 5 and the okey 6 (18);
        // 2, 532, 521 is a set of 5s (15).
        assertEquals(18 + 15, gm.calcHand());
        gm.hand.clear();
        hand(0, 1011, OKEY, 1211, OKEY + 1);
        hand(20, 141);
        // In 10, okey, 12, okey the okeys count 11 and 13, giving 46.
        assertEquals(46, gm.calcHand());
    }

    @Test
    public void pairsOpenFromFive() {
        hand(0, 111, 112);
        hand(3, 211, 212);
        hand(6, 311, 312);
        hand(9, 411, OKEY);
        hand(20, 141);
        // Four pairs, one with the okey, are not enough; a fifth lets the hand open as pairs.
        assertNull(gm.getPers(true));
        hand(12, 611, 612);
        assertEquals(5, gm.getPers(true).size());
    }

    @Test
    public void okeyOnTheBoardIsReplacedByTheCheckerItStandsFor() {
        gm.board.add(group(311, OKEY, 511));
        gm.board.add(group(711, 721, OKEY));
        // replaceOkey only reports that 411 fits the okey's place; the board still holds the okey.
        assertTrue(gm.replaceOkey(new Checker(411)));
        assertEquals(OKEY, gm.board.get(0)[1].id);
        assertFalse("a set takes it only with four", gm.replaceOkey(new Checker(731)));
        assertFalse(gm.replaceOkey(new Checker(421)));
        assertTrue(gm.addable(new Checker(611)));
        assertFalse(gm.addable(new Checker(911)));
        gm.board.add(group(FALSE_OKEY, 511, 521));
        assertTrue("a false okey stands in a set", gm.addable(new Checker(541)));
        // In a pair the okey gives way to a checker of the other's face: 812 for 811.
        gm.twinBoard.add(group(811, OKEY + 1));
        assertTrue(gm.replaceOkey(new Checker(812)));
        // With turn equal to me the swap is applied: the okey goes to hand slot 7 and 411 onto the
        // board.
        gm.turn = gm.me = 1;
        hand(7, 411);
        gm.okeyReplaced(411, null);
        assertEquals(OKEY, gm.hand.get(7).id);
        assertEquals(411, gm.board.get(0)[1].id);
    }
}
