/*
 * Runs the real sketch in a live window and checks its board after key and mouse events sent
 * through postEvent. Any read or change of sketch state goes onto a task queue, which the
 * animation thread drains at the start of each frame while the test thread waits on a FutureTask.
 * To hold a key, the test sets a release condition and posts a press. The sketch's draw posts the
 * release once that condition is true at the end of a frame. Each test gets a fresh sketch, which
 * is exited afterwards.
 */
import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Plays the real sketch on the shipped maps, with key and mouse events as a player makes them. */
public class GrowingTest {

	/** The sketch, with hooks on its animation thread: tasks, a held key's release, a log. */
	static class Sketch extends growing {
		/**
		 * The test thread adds to this queue and the animation thread polls it, so it must be a
		 * concurrent queue.
		 */
		final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
		/** The tip at the end of each frame drawn while a key was held. */
		final List<Things> held = new CopyOnWriteArrayList<Things>();
		volatile BooleanSupplier releaseWhen;
		volatile int holding;
		volatile boolean exited;

		public void draw() {
			// All queued tasks run before super.draw, so they see the state left by the last
			// frame, and their changes are drawn in this frame.
			for (Runnable t; (t = tasks.poll()) != null;) {
				t.run();
			}
			super.draw();
			// One entry is recorded per frame while a key is down, and none once dead, so refused
			// can count frames by the size of this list.
			if (keyPressed && !dead) {
				held.add(current.player.pos);
			}
			// This check runs after drawing, so the condition sees this frame's move. Clearing the
			// field before posting sends the release only once, and hold waits for that null.
			if (releaseWhen != null && releaseWhen.getAsBoolean()) {
				releaseWhen = null;
				postEvent(key(KeyEvent.RELEASE, holding));
			}
		}

		/**
		 * Sets a flag in place of the default shutdown, so a test can wait for the exit.
		 */
		public void exitActual() {
			exited = true;
		}
	}

	Sketch sketch;

	@Before
	public void start() throws Exception {
		sketch = new Sketch();
		PApplet.runSketch(new String[] {"growing"}, sketch);
		// Blocks until one frame has been drawn, so the board exists before any test reads it.
		onFrame(() -> null);
	}

	@After
	public void stop() {
		sketch.exit();
	}

	<T> T onFrame(Callable<T> c) throws Exception {
		FutureTask<T> f = new FutureTask<T>(c);
		sketch.tasks.add(f);
		// Throws a TimeoutException if no frame drains the task within 20 s.
		return f.get(20, TimeUnit.SECONDS);
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Polls every 10 ms and fails with "timed out" after 20 s.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static KeyEvent key(int action, int code) {
		// Builds a coded key event: the arrow constant goes in keyCode, with no native event and
		// zero time and modifiers.
		return new KeyEvent(null, 0, action, 0, (char) PConstants.CODED, code);
	}

	/** Holds a key down until the condition holds at the end of a frame, then lets it go. */
	void hold(int code, BooleanSupplier until) throws Exception {
		// The holding code and release condition are set before the press is posted, so the first
		// frame that sees the key also sees them.
		sketch.held.clear();
		sketch.holding = code;
		sketch.releaseWhen = until;
		sketch.postEvent(key(KeyEvent.PRESS, code));
		// Waits for the release to be both posted and handled.
		waitFor(() -> sketch.releaseWhen == null && !sketch.keyPressed);
	}

	/** Holds a key for some frames and says whether the tip stayed where it was. */
	boolean refused(int code) throws Exception {
		growing.Things before = tip();
		// If the tip object is still the same after eight frames with the key held, the move
		// counts as refused.
		hold(code, () -> sketch.held.size() >= 8);
		return tip() == before;
	}

	growing.Things tip() {
		return sketch.current.player.pos;
	}

	void click(int x, int y) {
		// The pointer moves to the point first, then clicks there.
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, x, y, PConstants.LEFT, 0));
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.CLICK, 0, x, y, PConstants.LEFT, 1));
	}

	static void at(growing.Things t, int x, int y) {
		// Comparing "x,y" strings makes a failure show both coordinates.
		assertEquals(x + "," + y, t.xpos + "," + t.ypos);
	}

	@Test
	public void startsOnTheMenuSeedWithMusic() throws Exception {
		assertEquals("menu", sketch.current.carte.name);
		assertSame(sketch.current.r.seed(), tip());
		at(tip(), 5, 2);
		waitFor(() -> sketch.player.isPlaying());
	}

	@Test
	public void rootsGrowThroughDirtOnlyWhenHeldAndNotIntoRock() throws Exception {
		growing.Things seed = tip();
		hold(PConstants.DOWN, () -> tip() != seed);
		growing.Things root = tip();
		assertTrue(root instanceof growing.RootPart);
		at(root, 5, 3);
		assertEquals(2, sketch.current.player.root, 0);
		// The seed was still the tip at the end of at least two held frames before the root took
		// its place.
		assertTrue(Collections.frequency(sketch.held, seed) >= 2);

		hold(PConstants.UP, () -> tip() == seed);
		// The root never showed up as a held frame's tip on the way back up.
		assertFalse(sketch.held.contains(root));

		assertTrue(refused(PConstants.LEFT));
		assertTrue(onFrame(() -> sketch.current.get(4, 2)) instanceof growing.Rock);
	}

	@Test
	public void diggingIntoRowZeroGrowsATrunkThatOnlyGoesDown() throws Exception {
		hold(PConstants.UP, () -> tip().ypos == 0);
		growing.Things trunk = tip();
		assertTrue(trunk instanceof growing.Trunk);
		assertEquals(1, sketch.current.player.trunk, 0);
		assertTrue(refused(PConstants.LEFT));
		assertTrue(refused(PConstants.RIGHT));
		hold(PConstants.DOWN, () -> tip() != trunk);
		at(tip(), 5, 1);
	}

	@Test
	public void waterIsLinkedOnce() throws Exception {
		hold(PConstants.DOWN, () -> tip().ypos == 3);
		hold(PConstants.RIGHT, () -> tip() instanceof growing.Water);
		assertEquals(1, sketch.current.player.water, 0);
		hold(PConstants.LEFT, () -> tip().xpos == 5);
		hold(PConstants.UP, () -> tip().ypos == 2);
		hold(PConstants.RIGHT, () -> tip().xpos == 6);
		assertTrue(refused(PConstants.DOWN));
		assertEquals(1, sketch.current.player.water, 0);
	}

	@Test
	public void theWarpLoadsItsDestination() throws Exception {
		growing.Board menu = sketch.current;
		hold(PConstants.RIGHT, () -> sketch.current != menu);
		assertEquals("level1", sketch.current.carte.name);
		assertSame(sketch.current.r.seed(), tip());
		at(tip(), 10, 2);
	}

	@Test
	public void deathAsksAgainYesReloadsNoExits() throws Exception {
		growing.Board before = sketch.current;
		onFrame(() -> before.player.energy = 0);
		waitFor(() -> sketch.dead);

		// A click at (10,10) hits neither answer, so after two frames the same board is still
		// dead.
		click(10, 10);
		onFrame(() -> null);
		onFrame(() -> null);
		assertTrue(sketch.dead);
		assertSame(before, sketch.current);

		// An answer at 30% across and 70% down reloads the menu; one at 70% across exits.
		click(3 * sketch.width / 10, 7 * sketch.height / 10);
		waitFor(() -> sketch.current != before);
		assertFalse(sketch.dead);
		growing.Board again = sketch.current;
		assertEquals("menu", again.carte.name);
		assertTrue(again.player.energy > 90);
		assertSame(again.r.seed(), again.player.pos);

		onFrame(() -> again.player.energy = 0);
		waitFor(() -> sketch.dead);
		click(7 * sketch.width / 10, 7 * sketch.height / 10);
		waitFor(() -> sketch.exited);
	}

	@Test
	public void boardAndMapRules() throws Exception {
		growing.Board board = sketch.current;
		Set<Integer> keys = new HashSet<Integer>();
		for (int x = -2; x <= 2; x++) {
			for (int y = -2; y <= 2; y++) {
				// All 25 coordinates from -2 to 2, negatives included, must give distinct hashes.
				assertTrue(keys.add(board.coordinate_hash(x, y)));
			}
		}
		assertTrue(onFrame(() -> board.get(-1, 3)) instanceof growing.Rock);
		assertTrue(onFrame(() -> board.get(20, 3)) instanceof growing.Rock);
		assertEquals(5, board.carte.get(4, 2));
	}

	@Test
	public void energyChangesByWaterTrunkAndRoots() throws Exception {
		// Worked cases starting from energy 50: water 20, trunk 1, root 10 gives 50.8; water 5,
		// trunk 3, root 50 gives 49.5.
		assertEquals(50.8, energyAfterOneFrame(20, 1, 10), 1e-4);
		assertEquals(49.5, energyAfterOneFrame(5, 3, 50), 1e-4);
	}

	float energyAfterOneFrame(float water, float trunk, float root) throws Exception {
		// Everything runs inside one task, so no frame can change the player between setting these
		// fields and reading energy after one display call.
		return onFrame(() -> {
			growing.Player p = sketch.current.player;
			p.water = water;
			p.trunk = trunk;
			p.root = root;
			p.energy = 50;
			p.display();
			return p.energy;
		});
	}
}
