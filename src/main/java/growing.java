/*
 * Runs a tile game in which the player grows a root from a seed. setup cuts a 32-pixel sprite
 * sheet and loads the "menu" map, and draw paints either the current Board or, once energy is
 * gone, a yes/no replay screen. A Board reads its map through Carte, keys its cells by
 * coordinate_hash and builds missing cells on demand. Each Things constructor registers itself on
 * current, so current must be set before any cell is made. A held key moves the Player one cell
 * per frame through Things.move, and Player.display updates energy each frame.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class growing extends PApplet {

	PFont f;

	Board current;

	/**
	 * Visible area in whole tiles; with the 1324 by 700 window and SIZE 32 this is 41 by 21.
	 */
	int board_width;
	int board_height;

	/**
	 * current is assigned before init_objects because every Things constructor calls current.put;
	 * in the other order, map objects would land on the previous board.
	 */
	public void load_map(String name) {
		current = new Board(name);
		current.init_objects();
	}

	public void setup() {

		board_width = width/SIZE;
		board_height = height/SIZE;

		load_map("menu");
		sound_init();

		// Create the font
		f = createFont("Arial", width/10);
		textFont(f);
		textAlign(CENTER, CENTER);

		frameRate(20);

		// The sheet is cut as 10 columns by 4 rows, so a tile's index is column + 10*row; index 16
		// is column 6 of row 1.
		PImage tilesFile = loadImage("map-tile.png");
		for (int i = 0; i < 10; i++) {
		 	for (int j = 0; j < 4; j++) {
		 		tiles[i+10*j] = tilesFile.get(i*SIZE, j*SIZE, SIZE, SIZE);
		 	}
		}

		againSetup();
	}

	public void draw() {
		if (dead) {
			againDisplay();
		} else {
			current.display();
		}
	}

	final int SIZE = 32;
	/**
	 * marge is how near, in tiles, the player may come to a view edge before it scrolls; osd adds
	 * three tiles on the right, the width of the 96-pixel side panel.
	 */
	final int marge = 5;
	final int osd = 3;

	class Board {
		int left_corner = 0;
		int up_corner = 0;
		HashMap<Integer, Things> board = new HashMap<Integer, Things>();

		Carte carte;
		Root r;
		Player player;

		Board(String name) {
			carte = new Carte(name);
		}

		public Things object_from_type(int type, int x, int y) {
			return object_from_type(type,x,y,null);
		}

		public Things object_from_type(int type, int x, int y, JSONObject parameter) {
			Things t;
			switch (type) {
			case rockTiles: t = new Rock(x, y); break;
			case warpTiles: t = new Warp(x, y, parameter.getString("destination")); break;
			case waterTiles: t = new Water(x, y); break;
			// The seed also creates the Root and Player and centers the view on it.
			// A map without this object leaves player null and display fails.
			case seedTiles:r = new Root(x, y); t = r.seed(); player = new Player(r, t, carte.energy); left_corner = max(x - (board_width/2), 0); up_corner = max(y - (board_height/2), 0); break;
			// Every other type becomes Dirt, including a raw map value of 0, which the one-based
			// correction turns into -1.
			default:t = new Dirt(x, y); break;
			}
			return t;
		}

		public void init_objects() {
			for (int i=0; i<carte.objects.size(); i++) {
				JSONObject obj = carte.objects.getJSONObject(i);
				// Object positions are in pixels, so x 320 becomes column 10; gid is shifted down
				// by one like the map layer.
				int x = obj.getInt("x")/SIZE;
				int y = obj.getInt("y")/SIZE;
				object_from_type(obj.getInt("gid")-1, x, y, obj.getJSONObject("properties"));
			}
		}

		/**
		 * Scrolls at most one tile per axis per call, which keeps pace with one-cell moves.
		 * Example with left_corner 0 and board_width 41: x 34 gives 34+5+3 = 42 > 41, so
		 * left_corner becomes 1.
		 */
		public void maybe_scroll(int x, int y) {
			if (x - marge < left_corner) {
				left_corner--;
			} else
			if (x + marge + osd > left_corner + board_width) {
				left_corner++;
			}
			if (y - marge < up_corner) {
				up_corner--;
			} else if (y + marge > up_corner + board_height) {
				up_corner++;
			}
			// Only the top is clamped, so the view never shows rows above row 0.
			if (up_corner < 0) {
				up_corner = 0;
			}
		}

		/**
		 * Folds each signed coordinate to a distinct natural number (negatives even, others odd),
		 * then combines the two by Cantor pairing. Example: (0,0) gives a=1, b=1, n=2, key 4;
		 * (-1,0) gives a=2, n=3, key 8.
		 */
		public int coordinate_hash(int x, int y) {
			int a;
			int b;
			int n;
			if (x < 0)
				a = -2*x;
			else
				a = 2*x+1;
			if (y < 0)
				b = -2*y;
			else
				b = 2*y+1;
			n = (a+b);
			return n*(n+1)/2+a;
		}

		public void display() {
			background(255, 255, 255);
			pushMatrix();
			// Cells are stored in world tiles, so the board is shifted by the view corner in
			// pixels; the player panel is drawn after popMatrix, in screen coordinates.
			translate(-left_corner*SIZE, -up_corner*SIZE);
			for (Map.Entry me : board.entrySet()) {
				((Things)me.getValue()).display();
			}
			popMatrix();
			player.display();
			// The key is polled every frame, so a held key repeats a move 20 times per second.
			if (keyPressed) {
				player.keyPressed();
			}
		}

		public void put(int x, int y, Things t) {
			// Overwrites any earlier object at the cell, which is how a dug Dirt is swapped for a
			// RootPart or Trunk.
			board.put(coordinate_hash(x, y), t);
		}

		/**
		 * Cells are created lazily: a missing cell is built from the map layer, and anything off
		 * the map becomes a rock, so moves never leave the map.
		 */
		public Things get(int x, int y) {
			Things t = board.get(coordinate_hash(x, y));
			if (t == null) {
				int type;
				if (x < 0 || y < 0 || x >= carte.width || y >= carte.height) {
					type = rockTiles;
				} else {
					type = carte.get(x, y);
				}
				// The new object stores itself on the board in its constructor, so the next get
				// finds it.
				t = object_from_type(type, x, y);
			}
			return t;
		}
	}

	class Things {
		int xpos;
		int ypos;
		boolean selected = false;
		Root r;
		/**
		 * One slot per direction; next starts as this, so an unlinked slot points back to the cell
		 * itself.
		 */
		boolean[] connected = new boolean[4];
		Things[] next = new Things[4];

		Things(int x, int y) {
			xpos = x;
			ypos = y;
			current.put(x, y, this);
			for (int i = 0; i < 4; i++) {
				next[i] = this;
			}
		}

		public boolean accept() {
			return false;
		}

		/**
		 * Called on the cell being entered, with dir pointing back toward from; this version keeps
		 * the object and links it back, while Dirt returns a replacement instead.
		 */
		public Things accepting(Things from, int dir) {
			r = from.r;
			connected[dir] = true;
			next[dir] = from;
			return this;
		}

		/**
		 * Follows an existing link without asking the target again; otherwise a refused neighbour
		 * returns this, so the player stays. Example: moving DIRRIGHT from (3,4) into Dirt at
		 * (4,4) yields a RootPart whose DIRLEFT link leads back to (3,4).
		 */
		public Things move(int dir) {
			if (connected[dir]) {
				return next[dir];
			}
			int newx = xpos;
			int newy = ypos;
			switch (dir) {
			case DIRUP:
				newy = newy - 1;
				break;
			case DIRDOWN:
				newy = newy + 1;
				break;
			case DIRLEFT:
				newx = newx - 1;
				break;
			case DIRRIGHT:
				newx = newx + 1;
				break;
			default:
				exit();
			}
			Things atdest = current.get(newx, newy);
			if (!atdest.accept()) {
				return this;
			}
			atdest = atdest.accepting(this, oposite_dir(dir));
			connected[dir] = true;
			next[dir] = atdest;
			return atdest;
		}

		public void select() {
			selected = true;
		}

		public void unselect() {
			selected = false;
		}

		public void display() {
		}

		public void display_connected(boolean displayEmpty) {
			if (selected) {
				fill(205, 220, 57);
				rect(xpos * SIZE, ypos * SIZE, SIZE, SIZE, 6);
			}
			if (displayEmpty) image(tiles[rootTiles], xpos * SIZE, ypos * SIZE);
			for (int i = 0; i < 4; i++) {
				if (connected[i]) {
					image(tiles[16+i], xpos * SIZE, ypos * SIZE);
				}
			}
		}
	}

	class Dirt extends Things {
		/**
		 * Also the sprite index, so tiles 2, 1 and 0 show the digging progress.
		 */
		int resistance = 2;
		/**
		 * Frames left in which a new push still counts as continued digging; accept sets it to 4
		 * and display counts it down.
		 */
		int trying = 0;

		Dirt(int x, int y) {
			super(x, y);
			if (y == 0) {
				resistance = 1;
			}
		}

		Dirt(int x, int y, int r) {
			super(x, y);
			resistance = r;
		}

		public void display() {
			if (trying > 0) {
				stroke(0);
				trying--;
			} else
				noStroke();
			rect(xpos * SIZE, ypos * SIZE, SIZE, SIZE, 6);
			if (ypos == 0) {
				image(tiles[groundTiles], xpos * SIZE, ypos * SIZE);
			} else
				image(tiles[resistance], xpos * SIZE, ypos * SIZE);
			noFill();
		}

		/**
		 * Dirt gives way only after repeated attempts: each push while trying is still above zero
		 * lowers resistance, and trying lasts 4 frames of display, so the key must be held.
		 * The first push only starts trying, so default resistance 2 needs four pushes, or three on
		 * row 0.
		 */
		public boolean accept() {
			if (trying > 0 && resistance == 0) {
				return true;
			}
			if (trying > 0)
				resistance--;
			trying = 4;
			if (!digging.isPlaying()) {
				digging.play(0);
			}
			return false;
		}

		/**
		 * Row 0 grows a Trunk and deeper rows a RootPart; the new object takes over the Dirt's
		 * cell through put, joins the pushing cell's Root and is counted on the Player.
		 */
		public Things accepting(Things from, int dir) {
			if (ypos == 0) {
				Trunk tr =  new Trunk(xpos, ypos, dir, from);
				from.r.add(tr);
				current.player.addTrunk();
				return tr;
			}
			RootPart root = new RootPart(xpos, ypos, dir, from);
			current.player.addRoot();
			from.r.add(root);
			return root;
		}
	}

	class Water extends Things {

		Water(int x, int y) {
			super(x, y);
		}

		/**
		 * Refuses once linked in any direction, so each water cell is entered and counted only
		 * once; the Water object itself then joins the root through the base accepting.
		 */
		public boolean accept() {
			for (int i = 0; i < 4; i++) {
				if (connected[i])
					return false;
			}
			if (!splach.isPlaying()) {
				splach.play(0);
			}
			current.player.addWater();
			return true;
		}

		public void display() {
			image(tiles[waterTiles], xpos * SIZE, ypos * SIZE);
			super.display_connected(false);
		}

	}

	class Rock extends Things {

		Rock(int x, int y) {
			super(x, y);
		}

		public boolean accept() {
			return false;
		}

		public void display() {
			image(tiles[rockTiles], xpos * SIZE, ypos * SIZE);
		}

	}

	class Warp extends Things {
		String destination;

		Warp(int x, int y, String dest) {
			super(x, y);
			destination = dest;
		}

		/**
		 * Loading replaces current mid-move, so the scroll and neighbour lookups that follow this
		 * move run on the new board.
		 */
		public boolean accept() {
			load_map(destination);
			return true;
		}

		public void display() {
			image(tiles[warpTiles], xpos * SIZE, ypos * SIZE);
		}

	}

	boolean dead = false;

	Box yes;
	Box no;
	Box title;

	AudioPlayer player;
	Minim minim;
	AudioPlayer digging;
	AudioPlayer splach;

	public void againSetup() {
		title = new Box(1*width/4, 1 * height/5, 2*width/4, height/5, 255);
		yes = new Box(1*width/5, 3 * height/5, width/5, height/5, 255);
		no = new Box(3*width/5, 3 * height/5, width/5, height/5, 255);
	}

	public void againDisplay() {
		title.display();
		yes.display();
		no.display();
		fill(0);
		// With CENTER alignment, 3/10 and 7/10 of the width are the centres of the Yes and No
		// boxes.
		text("Again ?", width/2, 3*height/10-10);
		text("Yes", 3*width/10, 7*height/10-10);
		text("No", 7*width/10, 7*height/10-10);
	}

	public void mouseClicked() {
		if (dead) {
			if (yes.over()) {
				dead = false;
				// Reloading by name builds a fresh Board and Player with the map's starting
				// energy.
				load_map(current.carte.name);
			}
			if (no.over()) {
				exit(); // Stops Processing
			}
		}
	}

	class Box {
		// The object knows its position in the window.
		int xpos, ypos;

		// It also knows its size ...
		int sizx, sizy;

		// ... and its color.
		int col;

		// A box object knows if it is currently selected or not.
		boolean sel;

		// First initialize a few of the objects attributes
		Box(int x, int y, int sx, int sy, int c) {
			xpos = x;
			ypos = y;
			sizx = sx;
			sizy = sy;
			col = c;
			sel = false;
		}

		// The main method of a box is to display itself.
		public void display() {
			fill(col);
			stroke(0);
			if (sel)
				fill(100);
			rect(xpos, ypos, sizx, sizy);
		}

		// Another method calculates whether a point is over a box
		public boolean over() {
			// Strict comparisons leave the border pixels outside the box.
			if ((xpos < mouseX && mouseX < xpos + sizx) && (ypos < mouseY && mouseY < ypos + sizy)) {
				return true;
			} else {
				return false;
			}
		}

		public void move(int dx, int dy) {
			xpos += dx;
			ypos += dy;
		}

		public void select() {
			sel = true;
		}

		public boolean selected() {
			return sel;
		}

		public void deselect() {
			sel = false;
		}
	}


	class Player {
		Root r;
		Things pos;
		float water;
		float trunk;
		float root;
		float energy;

		Player(Root theroot, Things seed, int e) {
			r = theroot;
			pos = seed;
			pos.select();
			energy = e;
			water = 0;
			trunk = 0;
			// Starts at 1 to count the seed's own RootPart.
			root = 1;
		}

		public void spendEnergy() {
			energy -= 1;
		}

		public void addWater() {
			water += 1;
		}

		public void addTrunk() {
			trunk += 1;
		}

		public void addRoot() {
			root += 1;
		}

		boolean moving = true;

		public void move(int dir) {
			if (moving) {
				pos.unselect();
				pos = pos.move(dir);
				pos.select();
				int x = pos.xpos;
				int y = pos.ypos;
				// Board.display draws only stored cells, so the neighbour lookups below make the
				// ground around the player visible.
				current.maybe_scroll(x, y);
				// make sure the four neighbours exist on the board
				current.get(x + 1, y);
				current.get(x - 1, y);
				current.get(x, y + 1);
				current.get(x, y - 1);
			} else {moving = false;};
		}

		public void keyPressed() {
			if (key == CODED) {
				switch (keyCode) {
				case UP:
					move(DIRUP);
					break;
				case RIGHT:
					move(DIRRIGHT);
					break;
				case DOWN:
					move(DIRDOWN);
					break;
				case LEFT:
					move(DIRLEFT);
					break;
				}
			} else {
				switch (key) {
				case 'w':
				case 'z':
				case 'é':
					move(DIRUP);
					break;
				case 'd':
				case 'i':
					move(DIRRIGHT);
					break;
				case 's':
				case 'u':
					move(DIRDOWN);
					break;
				case 'a':
				case 'q':
					move(DIRLEFT);
					break;
				}
			}
		}

		/**
		 * The bar's bottom edge sits at y = max and it grows upward; max 700 and value 200 fill y
		 * 500 to 700.
		 */
		public void drawBar(int max, float value) {
			rect(width - 96, max - value, 96, value);
		}

		public void display() {
			// Example: water 20, trunk 1, root 25 gives min(2, 1) - 0.5 = +0.5 per frame; with no
			// water it is -0.5.
			float deltaEnergy = min(water/10, trunk) - (root/50);
			fill(32, 36, 37);
			noStroke();
			rect(width - 96, 0, 96, height);
			// A red bar at the old height is overdrawn in green to at most one unit less, so at
			// least a one-pixel red strip shows the loss.
			if (deltaEnergy < 0) {
				float e = energy;
				fill(255,8,37);
				drawBar(height, energy);
				energy += deltaEnergy;
				fill(8,240,37);
				drawBar(height, min(energy, e-1));
			} else {
				float e = energy;
				energy += deltaEnergy;
				fill(8,255,37);
				drawBar(height, energy);
				fill(8,240,37);
				drawBar(height, min(e, energy-1));
			}
			// draw then shows the replay screen instead of the board.
			if (energy < 0)
				dead = true;
			fill(253, 184, 19);
			// The trunk bar hangs trunk*10 pixels from the top; the water bar rises water pixels
			// from that same lower edge.
			drawBar((int)trunk*10,trunk*10);
			fill(19, 184, 253);
			drawBar((int)trunk*10,water);
		}
	}


	public void sound_init() {
		minim = new Minim(this);
		// The background track loops; the digging and splash samples are played by Dirt.accept and
		// Water.accept only when not already playing.
		player = minim.loadFile("data/sample_artist - Sound of nature.mp3", 2048);
		player.loop();
		digging = minim.loadFile("data/grat.mp3", 2048);
		splach = minim.loadFile("data/sploou.mp3", 2048);
	}

	public void stop() {
		println("stop???");
		player.close();
		minim.stop();
		super.stop();
	}


	///////////////////////////////////
	///////// Tiles //////////////////
	//////////////////////////////


	PImage[] tiles = new PImage[100];

	/**
	 * Map types after the one-based correction equal these sprite indices; since rootTiles and
	 * seedTiles share 15, a value of 15 makes a seed in object_from_type.
	 */
	final int rootTiles = 15;
	final int seedTiles = 15;
	final int waterTiles = 9;
	final int trunkTiles = 11;
	final int groundTiles = 10;
	final int easyDirtTiles = 0;
	final int dirtTiles = 4;
	final int rockTiles = 5;
	final int warpTiles = 6;

	class Carte {
		int height;
		int width;
		int energy;
		String name;
		int[] themap;
		JSONArray objects;

		/**
		 * Reads data/<name>.json: layer 0 holds the tile grid row by row, layer 1 the objects, and
		 * the top-level properties the starting energy.
		 */
		Carte(String theName) {
			name = theName;
			String filename = "data/"+name+".json";
			JSONObject data = loadJSONObject(filename);
			height = data.getInt("height");
			width = data.getInt("width");
			// to read it correctly I must assume that the first layer is the map
			JSONArray layers = data.getJSONArray("layers");
			JSONObject tmp = layers.getJSONObject(0);
			themap = tmp.getJSONArray("data").getIntArray();
			// now load the object list of the second layer
			tmp = layers.getJSONObject(1);
			objects = tmp.getJSONArray("objects");
			tmp = data.getJSONObject("properties");
			energy = tmp.getInt("energy");
		}

		// Tile type at (x, y)
		public int get(int x, int y) {
			// Row-major index; with width 40, cell (3, 2) is entry 83.
			return themap[x+width*y]-1; // correction (startAt1)
		}
	}

	/* Moution definition! */

	final int DIRUP = 0;
	/**
	 * Directions run clockwise from DIRUP, matching the link sprites 16 to 19.
	 */
	final int DIRRIGHT = 1;
	final int DIRDOWN = 2;
	final int DIRLEFT = 3;

	public int oposite_dir(int dir) {
		switch(dir) {
		case DIRUP: return DIRDOWN;
		case DIRDOWN: return DIRUP;
		case DIRLEFT: return DIRRIGHT;
		case DIRRIGHT: return DIRLEFT;
		}
		// The 0 returned here follows an exit request and is not a real direction.
		exit();
		return 0;
	}

	class Trunk extends Things {
		Trunk(int x, int y, int dir, Things from) {
			super(x, y);
			r = from.r;
			connected[dir] = true;
			next[dir] = from;
		}

		/**
		 * A trunk cell lets the player go only down; any other direction leaves the player on it.
		 */
		public Things move(int dir) {
			if (dir == DIRDOWN) {
				return super.move(dir);
			}
			return this;
		}

		public void display() {
			super.display();
			image(tiles[trunkTiles], xpos * SIZE, ypos * SIZE);
		}
		public void debug() {
			print("x: ");
			print(xpos);
			print(" y: ");
			print(ypos);
			println("");	
		}
	}

	class RootPart extends Things {

		/**
		 * Used by Root for the seed, which belongs to a Root but has no links yet.
		 */
		RootPart(int x, int y, Root root) {
			super(x, y);
			r = root;
		}

		RootPart(int x, int y, int dir, Things from) {
			super(x, y);
			r = from.r;
			connected[dir] = true;
			next[dir] = from;
		}

		public void display() {
			image(tiles[easyDirtTiles], xpos * SIZE, ypos * SIZE);
			super.display_connected(true);
		}

		public void debug() {
			print("x: ");
			print(xpos);
			print(" y: ");
			print(ypos);
			println("");	
		}
	}

	class Root {
		ArrayList<Things> parts = new ArrayList<Things>();

		Root(int x, int y) {
			parts.add(new RootPart(x, y, this));
		}

		public void display() {
			for (Things part : parts)
				part.display();
		}

		public void add(Things part) {
			parts.add(part);
		}

		public Things seed() {
			return parts.get(0);
		}
	}

	public void settings() {
		// The window size fixes board_width and board_height in setup.
		size(1324, 700);
	}


	static public void main(String[] passedArgs) {
		String[] appletArgs = new String[] { "growing" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
