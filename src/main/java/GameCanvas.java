/*
 * Runs a vertical-scrolling shooter on a centered playfield: run() is the game thread that picks a
 * screen each frame from mode and nextMode, and paint() both advances the game by one step and
 * draws it whenever showScreen() asks for screen 0. Both sides share static state (positions, slot
 * arrays and the scratch values h, idx, temp, tempX, tempY), and showScreen() blocks until paint()
 * clears nowScrnNum, so run() waits while a frame is drawn. Key events set bit flags in keyState
 * and store the last key in nextKey, which run() copies into key once per frame. Soft key commands
 * toggle pause or return to the title. Stage data is read from /maps resources and sprites from
 * /images.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Screen numbers (nowScrnNum): -1 none, 0 game, 1 loading, 2 title, 3 pause, 4 error.
 * Modes: 0 playing, 1 title, 2 stage setup, 3 miss, 4 stage clear, 5 continue,
 * 6-8 errors, 999 stage start demo.
 * Key value 32768 means "no key".
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Full canvas size; it differs from w0/h0 only when the screen is larger than the playfield.
	 */
	private int rawW;
	private int rawH;
	/**
	 * Centering offsets added to every playfield draw; the error screen alone draws at absolute
	 * coordinates.
	 */
	private int xOffset;
	private int yOffset;
	/**
	 * Steps for 16 headings, scaled by 10: heading i moves by (cosTable[i], sinTable[i]), so 0 is
	 * up (0,-10), 4 is right (9,0), 8 is down (0,10) and 12 is left (-10,0); adding 1 turns
	 * clockwise on screen.
	 */
	private static final int[] sinTable = {-10,-9,-7,-4,0,4,7,9,10,9,7,4,0,-4,-7,-9};
	private static final int[] cosTable = {0,4,7,9,10,9,7,4,0,-4,-7,-9,-10,-9,-7,-4};
	/**
	 * One spawn byte per 16-pixel map row, indexed from scrollY in paint().
	 */
	private static byte[] map;
	/**
	 * Same length as map; each entry selects a mapBase row pattern for the background tiles of
	 * that row.
	 */
	private static byte[] mapDeco;
	/**
	 * Row patterns of 10 tile numbers; a nonzero tile t is drawn with image[t + 6].
	 */
	private static byte[][] mapBase;
	private static Random rnd = new Random();
	private static Image[] image = new Image[ 71 ];
	/**
	 * Pending mode that run() applies at the start of the next frame; -1 means none. Starting at 1
	 * makes the first frame the title.
	 */
	private static int nextMode = 1;
	private static int mode;
	/**
	 * Grows by one per cleared stage; stage % 5 picks the map, background and boss, while the raw
	 * value sets boss strength and enemy fire rate.
	 */
	private static int stage;
	public static int hiScore;
	private static boolean pause;
	/**
	 * Five background stars; a bgY of 0 marks a free slot.
	 */
	private static int[] bgX = new int[ 5 ];
	private static int[] bgY = new int[ 5 ];
	public static boolean xPadding;
	public static boolean yPadding;
	public static Font font;
	public static int fontH;
	public static int fontWNum;
	public static int fontW;
	/**
	 * Held-key bits kept by keyPressed and keyReleased: 0x01 left, 0x02 right, 0x04 up, 0x08 key
	 * 0, 0x10 key 1, 0x20 key 2.
	 */
	public static int keyState = 0;
	public static int spareCounter = 0;
	public static int w0;
	public static int h0;
	public static Command[] softKeys = {null, null};
	/**
	 * Screen requested from paint(); paint() sets it back to -1 and showScreen() polls for that.
	 */
	public static int nowScrnNum = -1;
	public static int preScrnNum = 0;
	/**
	 * Key for the current frame; code that acts on it resets it to 32768 so one press acts once.
	 */
	public static int key = 32768;
	public static int nextKey = 32768;
	public static long preTime = 0L;
	public static boolean quit = false;
	public static int stopFlag = 0;
	/**
	 * Number of sprite files loadSprites() reads, and the number of steps in the loading bar.
	 */
	public int imageNum = 71;
	public int loadCnt;
	/**
	 * Title prompt brightness, falling from 255 to 0 and rising again over 16 frames.
	 */
	public int[] rgb = {
		255, 223, 191, 159, 127, 95, 63, 31, 0, 31, 63, 95, 127, 159, 191, 223
	};
	public int rgbOffset = 0;
	/**
	 * Shared scratch values; paint() reuses them from section to section, so each section sets
	 * them before reading.
	 */
	public static int h;
	public static int idx;
	public static int temp = 0;
	public static int tempX;
	public static int tempY;
	/**
	 * Zeros drawn in front of the score; up to six are used.
	 */
	public static char[] scoreText = {'0', '0', '0', '0', '0', '0'};
	public static String scoreStr;
	public static int score = 0;
	/**
	 * Spare lives shown in the corner; a miss with 0 here leads to game over.
	 */
	public static int gotLife = 0;
	/**
	 * Frames since the last mode change, wrapping from 999 to 0.
	 */
	public static int frameCnt = 0;
	/**
	 * Boss hit points once a boss is up; stage setup sets 99 to mean it has not appeared. Starting
	 * values are 30 + 10 * stage, which always end in 0, so they are never 99.
	 */
	public static int boss = 0;
	/**
	 * Climbs to 4 one step per frame and is reset to 0 on hits and explosion frames.
	 */
	public static int chara = 0;
	/**
	 * Player centre x; the ship is drawn at row 96 and collides at y 104.
	 */
	public static int pX = 0;
	public static int scrollY = 0;
	/**
	 * Missile slots; shotY <= 0 marks a free slot.
	 */
	public static int[] shotX = new int[ 8 ];
	public static int[] shotY = new int[ 8 ];
	/**
	 * Four homing lasers, each a five-point trail with the head at index 0.
	 */
	public static int[][] laserX = new int[ 4 ][ 5 ];
	public static int[][] laserY = new int[ 4 ][ 5 ];
	/**
	 * Per laser: -1 free, 20 to 22 lock-on marker steps, 0 to 15 heading while flying, -10 to -2
	 * shrinking after a hit.
	 */
	public static int[] laserState = new int[ 4 ];
	public static int[] lTarget = new int[ 4 ];
	/**
	 * Ten enemy slots: 0 to 6 for air enemies (the boss uses slot 0), 7 to 9 for ground targets.
	 * eCh above 0 is the type, 0 is free, and a negative value is an explosion counting up to 0.
	 */
	public static int[] eX = new int[ 10 ];
	public static int[] eY = new int[ 10 ];
	public static int[] eCh = new int[ 10 ];
	/**
	 * Sized for the air slots 0 to 6.
	 */
	public static int[] ePhase = new int[ 7 ];
	/**
	 * Enemy bullets; bulletY <= 0 marks a free slot and bulletDir is a table heading.
	 */
	public static int[] bulletX = new int[ 8 ];
	public static int[] bulletY = new int[ 8 ];
	public static int[] bulletDir = new int[ 8 ];
	/**
	 * Boss chain trail with the head at index 0; chainDir is its heading, or -1 when no chain is
	 * active.
	 */
	public static int[] chainX = new int[ 5 ];
	public static int[] chainY = new int[ 5 ];
	public static int chainDir = 0;

	/**
	 * Picks the font and fits the playfield; a 176x208 screen, for example, gives w0 132 with
	 * xOffset 22 and h0 130 with yOffset 39.
	 */
	public GameCanvas(){
		// pick the largest font whose glyphs still fit the layout
		font = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE );
		// Falls back one size at a time; SMALL is kept whatever its size.
		if( font.charWidth( 'Z' ) > 12 || font.getHeight() > 14 ){
			font = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
			if( font.charWidth( 'Z' ) > 12 || font.getHeight() > 14 ){
				font = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
			}
		}
		fontH = font.getHeight();
		// fontW, the width of 'H', spaces the zeros drawn before the score.
		fontWNum = font.charWidth( 'Z' );
		fontW = font.charWidth( 'H' );
		w0 = getWidth();
		h0 = getHeight();
		// the playfield is at most 132x130 and is centered on larger screens
		rawW = w0;
		if( w0 > 132 ){
			w0 = 132;
			xOffset = ( rawW - 132 ) / 2;
			xPadding = true;
		} else{
			xOffset = 0;
			xPadding = false;
		}
		rawH = h0;
		if( h0 > 130 ){
			h0 = 130;
			yOffset = ( rawH - 130 ) / 2;
			yPadding = true;
		} else{
			yOffset = 0;
			yPadding = false;
		}
		// Soft key commands go to commandAction().
		setCommandListener( this );
	}

	/**
	 * Draws one requested screen; for screen 0 it also moves the game on by one frame, so game
	 * speed follows the pacing in showScreen().
	 */
	public void paint( Graphics g ){
		// Repaints that showScreen() did not request draw nothing and advance nothing.
		if( nowScrnNum == -1 ) return;

		g.setFont( font );

		if( nowScrnNum == 0 ){
			// background colour depends on the stage
			if( stage % 5 <= 1 ){
				g.setColor( 0x000000 );
			} else if( stage % 5 == 2 ){
				g.setColor( 0x003CDC );
			} else if( stage % 5 == 3 ){
				g.setColor( 0x323232 );
			} else{
				// frameCnt % 10 folds to 0..5..1, so the red level runs 0 to 250 and back every ten
				// frames.
				h = frameCnt % 10;
				if( h > 5 ) h = 10 - h;
				g.setColor( h * 50, 0, 0 );
			}
			g.fillRect( 0 + xOffset, 0 + yOffset, w0, h0 );

			if( chara < 4 ){
				chara++;
			}

			// Movement and firing input is read only while playing.
			if( mode == 0 ){
				// Left or key 1 moves 4 pixels while the ship stays more than 8 pixels from the
				// edge; right or key 2 mirrors it.
				if( ( keyState & 0x11 ) != 0 && pX > 8 ){
					// Ground targets shift 1 pixel per 4-pixel step, matching the quarter-speed
					// scroll of the background tiles.
					pX -= 4;
					// ground targets scroll against the player
					for( h = 9; h >= 7; h-- ) eX[ h ]++;
				} else if( ( keyState & 0x22 ) != 0 && pX < w0 - 8 ){
					pX += 4;
					for( h = 9; h >= 7; h-- ) eX[ h ]--;
				}
				// While key 0 is held, each frame any live enemy within 18 pixels horizontally of
				// the ship gets a free laser unless one already targets it.
				if( ( keyState & 0x08 ) != 0 ){
					// lock on to every enemy in front of the player
					for( idx = 9; idx >= 0; idx-- ){
						if( eCh[ idx ] > 0 && Math.abs( pX - eX[ idx ] ) <= 18 ){
							for( h = 3; h >= 0; h-- ){
								// A laser in any state >= 0, flying or showing a marker, already
								// owns this target.
								if( laserState[ h ] >= 0 && lTarget[ h ] == idx ) break;
							}
							// h < 0 means no laser owns it; the next loop claims the highest free
							// slot, so at most four targets are locked at once.
							if( h < 0 ){
								for( h = 3; h >= 0; h-- ){
									if( laserState[ h ] == -1 ){
										lTarget[ h ] = idx;
										laserState[ h ] = 20;
										break;
									}
								}
							}
						}
					}
				} else{
					// releasing the key fires the locked lasers
					for( h = 3; h >= 0; h-- ){
						// Only lasers at state 22 fire; those at 20 or 21 reach 22 over the next
						// frames and fire on a later frame without key 0.
						if( laserState[ h ] == 22 ){
							// Even slots start at heading 5 (right and slightly down), odd slots
							// at heading 11 (left and slightly down).
							laserState[ h ] = 5 + h % 2 * 6;
							for( idx = 4; idx >= 0; idx-- ){
								laserX[ h ][ idx ] = pX;
								// Every trail point starts at the ship; slots 2 and 3 start 2
								// pixels lower than 0 and 1.
								laserY[ h ][ idx ] = 104 + h / 2 * 2;
							}
						}
					}
				}

				// Clearing key makes one press of # or * fire one missile, into the first free slot
				// (shotY <= 0).
				if( key == Canvas.KEY_POUND || key == Canvas.KEY_STAR ){
					key = 32768;
					for( h = 7; h >= 0; h-- ){
						if( shotY[ h ] <= 0 ){
							shotX[ h ] = pX;
							shotY[ h ] = 104;
							break;
						}
					}
				}
			}

			// falling background stars
			if( stage % 5 <= 2 ){
				g.setColor( 0xFFFFFF );
				// One random value per frame spawns at most one star: only a value below w0 (about
				// 132 in 400) does, into the first free slot, after which idx = w0 blocks further
				// spawns.
				idx = ( rnd.nextInt() >>> 1 ) % 400;
				for( h = 4; h >= 0; h-- ){
					if( bgY[ h ] > 0 ){
						// Stars freeze on the continue screen; otherwise they fall 4 pixels a
						// frame, 8 on stage types 0 and 1.
						if( mode != 5 ){
							bgY[ h ] += 4;
							if( stage % 5 <= 1 ) bgY[ h ] += 4;
							if( mode == 2 ) bgY[ h ] += 8;
						}
						g.fillRect( bgX[ h ] + xOffset, bgY[ h ] + yOffset, 1, 1 );
						// A star past the bottom frees its slot.
						if( bgY[ h ] > h0 ) bgY[ h ] = 0;
					} else if( idx < w0 ){
						bgX[ h ] = idx;
						bgY[ h ] = 1;
						idx = w0;
					}
				}
			}

			// The scroll runs in every game mode; the continue screen adds 4 back to hold still.
			scrollY -= 4;
			// Adding 160 wraps -32 to 128, so tile rows keep cycling after the map ends; the first
			// wrap after setup, while boss is 99, brings the boss in at x w0/2, y -30.
			if( scrollY <= -32 ){
				scrollY += 160;
				if( boss == 99 ){
					// the boss appears after the map has run out
					boss = 30 + stage * 10;
					eX[ 0 ] = w0 / 2;
					eY[ 0 ] = -30;
					eCh[ 0 ] = 100 + stage % 5;
					ePhase[ 0 ] = 0;
				}
			}

			// Horizontal parallax for the 160-pixel rows: a quarter of the player's offset from
			// centre. With w0 132, pX 66 gives -14, pX 8 gives 0 and pX 124 gives -28.
			tempX = ( w0 / 2 - pX ) / 4 - ( 160 - w0 ) / 2;
			// Pixel offset of the first tile row inside its 16-pixel cell.
			tempY = -( scrollY - 104 + 160 ) % 16;
			for( idx = 8; idx >= 0; idx-- ){
				for( h = 9; h >= 0; h-- ){
					// Map row for screen row idx; negative rows wrap by 10 onto rows 0 to 9.
					// Example: scrollY 160 gives 216 / 16 = 13, so screen row 0 shows map row 3.
					temp = ( scrollY - 104 + 160 ) / 16 + idx - 10;
					if( temp < 0 ) temp += 10;
					temp = mapBase[ mapDeco[ temp ] ][ h ];
					// Tile 0 is empty; columns wholly off the playfield are skipped.
					if( temp != 0 && -16 < tempX + h * 16 && tempX + h * 16 < w0 ){
						g.drawImage( image[ temp + 7 - 1 ], tempX + h * 16 + xOffset, tempY + idx * 16 + yOffset, Graphics.LEFT | Graphics.TOP );
					}
				}
			}

			// enemies
			for( h = 9; h >= 0; h-- ){
				if( eCh[ h ] > 0 ){
					// Ground targets slide down 4 pixels a frame with the ground and never touch
					// the ship; air enemies kill it within 11 pixels (squared distance 121).
					if( h >= 7 ){
						eY[ h ] += 4;
						if( eY[ h ] > h0 + 8 ) eCh[ h ] = 0;
					} else if( mode == 0 && dist( pX, 104, eX[ h ], eY[ h ] ) <= 121 ){
						nextMode = 3;
					}
					// Type 1 sweeps 4 pixels a frame across and drops 20 pixels at each edge.
					if( eCh[ h ] == 1 ){
						if( ePhase[ h ] == 0 ){
							eX[ h ] += 4;
							if( eX[ h ] >= w0 - 8 ){
								eY[ h ]++;
								ePhase[ h ] = 1;
							}
						} else{
							eX[ h ] -= 4;
							if( eX[ h ] < 8 ){
								eY[ h ]++;
								ePhase[ h ] = 0;
							}
						}
						// After an edge step eY keeps rising by 1 until it is a multiple of 20;
						// the start at -8 also walks down to 0 first, because -8 % 20 is -8.
						if( eY[ h ] % 20 != 0 ) eY[ h ]++;
						if( eY[ h ] >= h0 + 8 ) eCh[ h ] = 0;
						g.drawImage( image[ 60 ], eX[ h ] - 8 + xOffset, eY[ h ] - 8 + yOffset, Graphics.LEFT | Graphics.TOP );
					} else if( eCh[ h ] == 2 ){
						// Type 2 dives 6 pixels a frame to the ship's row, then climbs 4 a frame,
						// drifting right if it turned in the left half and left otherwise.
						if( ePhase[ h ] == 0 ){
							eY[ h ] += 6;
							if( eY[ h ] >= 104 ){
								ePhase[ h ] = 1;
								if( eX[ h ] > w0 / 2 ) ePhase[ h ] = 2;
							}
						} else{
							eY[ h ] -= 4;
							if( ePhase[ h ] == 1 ){
								eX[ h ]++;
							} else{
								eX[ h ]--;
							}
							if( eY[ h ] < -8 ) eCh[ h ] = 0;
						}
						g.drawImage( image[ 65 ], eX[ h ] - 8 + xOffset, eY[ h ] - 8 + yOffset, Graphics.LEFT | Graphics.TOP );
					} else if( eCh[ h ] == 3 ){
						// Type 3 enters at y 40, moves sideways 2 pixels a frame until it passes
						// pX, then drops 3 a frame in phase 2.
						if( ePhase[ h ] == 0 ){
							eX[ h ] += 2;
							if( pX <= eX[ h ] ) ePhase[ h ] = 2;
						} else if( ePhase[ h ] == 1 ){
							eX[ h ] -= 2;
							if( pX >= eX[ h ] ) ePhase[ h ] = 2;
						} else{
							eY[ h ] += 3;
							if( eY[ h ] >= h0 + 8 ) eCh[ h ] = 0;
						}
						g.drawImage( image[ 61 ], eX[ h ] - 8 + xOffset, eY[ h ] - 8 + yOffset, Graphics.LEFT | Graphics.TOP );
					} else if( eCh[ h ] == 4 ){
						// Type 4 rises from below, 1 pixel a frame and 6 once above y 60.
						eY[ h ]--;
						if( eY[ h ] < 60 ) eY[ h ] -= 5;
						if( eY[ h ] < -8 ) eCh[ h ] = 0;
						g.drawImage( image[ 61 ], eX[ h ] - 8 + xOffset, eY[ h ] - 8 + yOffset, Graphics.LEFT | Graphics.TOP );
					} else if( eCh[ h ] == 5 ){
						// Type 5, dropped by boss type 101, falls 5 pixels a frame.
						eY[ h ] += 5;
						if( eY[ h ] >= h0 + 8 ) eCh[ h ] = 0;
						g.drawImage( image[ 62 ], eX[ h ] - 8 + xOffset, eY[ h ] - 8 + yOffset, Graphics.LEFT | Graphics.TOP );
					} else if( eCh[ h ] <= 7 ){
						// Types 6 and 7 share a sprite; type 7 drifts 1 pixel a frame toward pX
						// until within 5.
						if( eCh[ h ] == 7 ){
							if( eX[ h ] < pX - 5 ) eX[ h ]++;
							if( pX + 5 < eX[ h ] ) eX[ h ]--;
						}
						g.drawImage( image[ 63 ], eX[ h ] - 8 + xOffset, eY[ h ] - 8 + yOffset, Graphics.LEFT | Graphics.TOP );
					} else if( eCh[ h ] == 8 ){
						// Type 8 moves only with the ground.
						g.drawImage( image[ 64 ], eX[ h ] - 8 + xOffset, eY[ h ] - 8 + yOffset, Graphics.LEFT | Graphics.TOP );
					} else{
						// boss: ePhase selects the current attack pattern
						if( ePhase[ h ] == 0 ){
							eY[ h ] += 3;
							if( eY[ h ] > 35 ) ePhase[ h ] = 1;
							temp = 0;
						} else if( ePhase[ h ] < 20 ){
							// A random 0 to 99 per frame; a test temp < n gives an n percent
							// chance.
							temp = ( rnd.nextInt() >>> 1 ) % 100;
							// Type 100 tracks the ship's x by 1 pixel a frame and has a 5% chance
							// per frame to start the beam.
							if( eCh[ h ] == 100 ){
								if( eX[ h ] < pX ) eX[ h ]++;
								if( eX[ h ] > pX ) eX[ h ]--;
								if( temp < 5 ) ePhase[ h ] = 50;
							} else if( eCh[ h ] == 102 ){
								// Type 102 circles (w0/2, 50) at a radius of about 20, one heading
								// per frame; each full turn has a 33% chance to start chains.
								eX[ h ] = w0 / 2 + cosTable[ ePhase[ h ] - 1 ] * 2;
								eY[ h ] = 50 + sinTable[ ePhase[ h ] - 1 ] * 2;
								if( ++ePhase[ h ] > 16 ){
									ePhase[ h ] = 1;
									if( temp < 33 ) ePhase[ h ] = 40;
								}
								// One bullet per frame, into slots 0 to 4 only, with a heading
								// from 5 to 11 taken from the random value.
								for( idx = 4; idx >= 0; idx-- ){
									if( bulletY[ idx ] <= 0 ){
										bulletX[ idx ] = eX[ h ];
										bulletY[ idx ] = eY[ h ];
										bulletDir[ idx ] = 5 + temp % 7;
										break;
									}
								}
							} else{
								// Types 101, 103 and 104 sweep between x 30 and w0 - 30, 1 pixel a
								// frame.
								if( ePhase[ h ] == 1 ){
									eX[ h ]--;
									if( eX[ h ] < 30 ) ePhase[ h ] = 2;
								} else{
									eX[ h ]++;
									if( eX[ h ] > w0 - 30 ) ePhase[ h ] = 1;
								}
								if( eCh[ h ] == 103 ){
									for( idx = 7; idx >= 0; idx-- ){
										if( bulletY[ idx ] <= 0 ){
											// Shots alternate 8 pixels left and right of centre by
											// frame parity; temp is cleared afterwards so the
											// parts draw joined.
											bulletX[ idx ] = eX[ h ] - 8 + 16 * ( frameCnt % 2 );
											bulletY[ idx ] = eY[ h ];
											bulletDir[ idx ] = 8;
											break;
										}
									}
									if( temp < 5 ) ePhase[ h ] = 30;
									temp = 0;
								} else if( eCh[ h ] == 104 ){
									// The 3% test runs second and wins, so about 3% of frames give
									// the beam and 7% the chains.
									if( temp < 10 ) ePhase[ h ] = 40;
									if( temp < 3 ) ePhase[ h ] = 50;
								}
							}
						} else if( ePhase[ h ] < 40 ){
							// temp 0 to 9 spreads the parts of type 103; at 40 the chain phase
							// begins.
							temp = ePhase[ h ] - 30;
							ePhase[ h ]++;
						} else if( ePhase[ h ] < 50 ){
							// launch the homing chain
							temp = 10;
							// A new chain starts only after the last has ended; launches at phases
							// 40 to 43 alternate heading 4 (right) and 12 (left), the second pair
							// starting 8 pixels higher.
							if( chainDir < 0 ){
								for( idx = 4; idx >= 0; idx-- ){
									chainX[ idx ] = eX[ h ];
									chainY[ idx ] = eY[ h ] - ePhase[ h ] / 2 % 2 * 8;
								}
								chainDir = 4 + ePhase[ h ] % 2 * 8;
								// After four chains type 103 goes on to the beam at 60 and the
								// others return to phase 1.
								if( ++ePhase[ h ] >= 44 ){
									ePhase[ h ] = 60;
									if( eCh[ h ] != 103 ) ePhase[ h ] = 1;
								}
							}
						} else if( ePhase[ h ] < 80 ){
							// beam: grows, then hits everything below the boss
							ePhase[ h ]++;
							// Phases 50 to 64 only wait; 65 to 74 draw a thin warning beam, and
							// from 75 the beam is 12 pixels wide and kills a ship within 15 pixels
							// of its centre.
							if( ePhase[ h ] >= 65 ){
								temp = 1;
								if( ePhase[ h ] >= 75 ){
									temp = 6;
									// Type 103 runs on past 80 into the rejoin phases.
									if( ePhase[ h ] >= 80 && eCh[ h ] != 103 ) ePhase[ h ] = 1;
									if( mode == 0 && Math.abs( pX - eX[ h ] ) <= 15 ) nextMode = 3;
								}
								g.setColor( 0xFFFFFF );
								g.fillRect( eX[ h ] - temp + xOffset, eY[ h ] + 15 + yOffset, temp * 2, h0 );
								g.setColor( 0x00FFFF );
								g.drawLine( eX[ h ] - temp + xOffset, eY[ h ] + 15 + yOffset, eX[ h ] - temp + xOffset, h0 + yOffset );
								g.drawLine( eX[ h ] + temp + xOffset, eY[ h ] + 15 + yOffset, eX[ h ] + temp + xOffset, h0 + yOffset );
							}
							// Keeps type 103 drawn fully spread while the beam runs.
							temp = 10;
						} else{
							// temp counts 10 down to 1, drawing the parts of type 103 back
							// together.
							temp = 90 - ePhase[ h ];
							if( ++ePhase[ h ] >= 90 ) ePhase[ h ] = 1;
						}
						if( eCh[ h ] == 100 ){
							g.drawImage( image[ 67 ], eX[ h ] - 18 + xOffset, eY[ h ] - 4 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 68 ], eX[ h ] + 2 + xOffset, eY[ h ] - 4 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 66 ], eX[ h ] - 10 + xOffset, eY[ h ] - 12 + yOffset, Graphics.LEFT | Graphics.TOP );
						} else if( eCh[ h ] == 101 ){
							// Every 50 frames type 101 fires a fan of 7 bullets, headings 5 to 11,
							// into slots 0 to 6 whether or not they are free.
							if( frameCnt % 50 == 0 ){
								for( idx = 6; idx >= 0; idx-- ){
									bulletX[ idx ] = eX[ h ];
									bulletY[ idx ] = eY[ h ];
									bulletDir[ idx ] = idx + 5;
								}
							}
							// idx < w0 out of w0 * 20 is a 1-in-20 chance per frame to drop a type
							// 5 object at a random x into a free air slot.
							idx = ( rnd.nextInt() >>> 1 ) % ( w0 * 20 );
							if( idx < w0 ){
								for( temp = 6; temp >= 0; temp-- ){
									if( eCh[ temp ] == 0 ){
										eCh[ temp ] = 5;
										eX[ temp ] = idx;
										eY[ temp ] = -8;
										ePhase[ temp ] = 0;
										break;
									}
								}
							}
							g.drawImage( image[ 67 ], eX[ h ] - 8 - 30 + xOffset, eY[ h ] - 40 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 68 ], eX[ h ] - 8 + 30 + xOffset, eY[ h ] - 40 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 66 ], eX[ h ] - 10 + xOffset, eY[ h ] - 22 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 66 ], eX[ h ] - 10 - 18 + xOffset, eY[ h ] - 27 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 66 ], eX[ h ] - 10 + 18 + xOffset, eY[ h ] - 27 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 21 ], eX[ h ] - 8 - 8 + xOffset, eY[ h ] - 30 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 22 ], eX[ h ] - 8 + 8 + xOffset, eY[ h ] - 30 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 60 ], eX[ h ] - 8 + xOffset, eY[ h ] - 8 + yOffset, Graphics.LEFT | Graphics.TOP );
						} else if( eCh[ h ] == 102 ){
							g.drawImage( image[ 67 ], eX[ h ] - 8 - 5 + xOffset, eY[ h ] - 32 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 68 ], eX[ h ] - 8 + 5 + xOffset, eY[ h ] - 32 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 61 ], eX[ h ] - 8 - 10 + xOffset, eY[ h ] - 2 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 61 ], eX[ h ] - 8 + 10 + xOffset, eY[ h ] - 2 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 66 ], eX[ h ] - 10 + xOffset, eY[ h ] - 14 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 60 ], eX[ h ] - 8 - 16 + xOffset, eY[ h ] - 10 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 60 ], eX[ h ] - 8 + 16 + xOffset, eY[ h ] - 10 + yOffset, Graphics.LEFT | Graphics.TOP );
						} else if( eCh[ h ] == 103 ){
							g.drawImage( image[ 67 ], eX[ h ] - 8 - 4 - temp * 2 + xOffset, eY[ h ] - 24 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 68 ], eX[ h ] - 8 + 4 + temp * 2 + xOffset, eY[ h ] - 24 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 69 ], eX[ h ] - 8 - 10 - temp * 2 + xOffset, eY[ h ] - 4 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 70 ], eX[ h ] - 8 + 10 + temp * 2 + xOffset, eY[ h ] - 4 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 21 ], eX[ h ] - 8 - 8 + xOffset, eY[ h ] - 12 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 22 ], eX[ h ] - 8 + 8 + xOffset, eY[ h ] - 12 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 19 ], eX[ h ] - 8 - 8 + xOffset, eY[ h ] + 4 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 20 ], eX[ h ] - 8 + 8 + xOffset, eY[ h ] + 4 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 66 ], eX[ h ] - 10 + xOffset, eY[ h ] - 6 + temp + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 60 ], eX[ h ] - 8 + xOffset, eY[ h ] - 8 + yOffset, Graphics.LEFT | Graphics.TOP );
						} else{
							// Spawns divers on frames where frameCnt % 8 is 0 or 1, at x 16 and at x w0 -
							// 16 (116 when w0 is 132).
							if( frameCnt % 8 <= 1 ){
								// Only slots 3 down to 0 are tried, and slot 0 holds the boss, so
								// at most three divers are out.
								for( temp = 3; temp >= 0; temp-- ){
									if( eCh[ temp ] == 0 ){
										eCh[ temp ] = 2;
										eX[ temp ] = 16 + frameCnt % 8 * ( w0 - 32 );
										eY[ temp ] = -8;
										ePhase[ temp ] = 0;
										break;
									}
								}
							}
							g.drawImage( image[ 69 ], eX[ h ] - 8 - 7 + xOffset, eY[ h ] - 16 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 70 ], eX[ h ] - 8 + 7 + xOffset, eY[ h ] - 16 + yOffset, Graphics.LEFT | Graphics.TOP );
							g.drawImage( image[ 61 ], eX[ h ] - 8 + xOffset, eY[ h ] - 8 + yOffset, Graphics.LEFT | Graphics.TOP );
						}
					}
					// ordinary enemies fire at random, more often in later stages
					if( eCh[ h ] <= 7 && eCh[ h ] != 5 && eY[ h ] <= 64 && ( rnd.nextInt() >>> 1 ) % 80 < stage ){
						for( idx = 7; idx >= 0; idx-- ){
							if( bulletY[ idx ] <= 0 ){
								bulletX[ idx ] = eX[ h ];
								bulletY[ idx ] = eY[ h ];
								bulletDir[ idx ] = 8;
								// Aim: heading 6 (down and right) when the enemy is over 8 pixels
								// left of the ship, 10 (down and left) when over 8 right, else 8
								// (straight down).
								if( eX[ h ] - pX < -8 ){
									bulletDir[ idx ] = 6;
									break;
								}
								if( eX[ h ] - pX > 8 ){
									bulletDir[ idx ] = 10;
								}
								break;
							}
						}
					}
				} else if( eCh[ h ] < 0 ){
					// explosion animation
					tempX = eX[ h ];
					tempY = eY[ h ];
					// Only the boss explosion, starting at -16, runs long enough here: every
					// second frame it jumps to a random offset of -20 to 19 pixels on each axis.
					if( eCh[ h ] < -2 ){
						if( eCh[ h ] % 2 == 0 ) ePhase[ h ] = ( rnd.nextInt() >>> 1 ) % 1600;
						tempX += ePhase[ h ] % 40 - 20;
						tempY += ePhase[ h ] / 40 - 20;
						if( chara == 4 ) chara = 0;
					}
					// eCh % 2 is 0 or -1 for negative values, so the sprite alternates between
					// image 6 and image 5.
					g.drawImage( image[ eCh[ h ] % 2 + 6 ], tempX + xOffset, tempY + yOffset, Graphics.LEFT | Graphics.TOP );
					eCh[ h ]++;
				}
			}

			g.setColor( 0xFFFFFF );
			if( mode == 0 ){
				// spawn enemies from the map; each entry is type * 10 + column
				if( ( scrollY - 104 - 16 ) % 16 == 0 && scrollY - 104 - 16 >= 0 && map[ ( scrollY - 104 - 16 ) / 16 ] != 0 ){
					// A spawn row is read each time scrollY - 120 lands on a multiple of 16, every
					// 4 frames. Example: scrollY 152 reads map[2]; a byte 23 gives type 2 in
					// column 3, at x = 6 + 12 * 3 = 42.
					tempX = map[ ( scrollY - 104 - 16 ) / 16 ] / 10;
					tempY = map[ ( scrollY - 104 - 16 ) / 16 ] % 10;
					// Types 1 to 5 take the first free air slot counting down from 6.
					if( tempX <= 5 ){
						for( temp = 6; temp >= 0; temp-- ){
							if( eCh[ temp ] == 0 ){
								eCh[ temp ] = tempX;
								eX[ temp ] = 6 + 12 * tempY;
								eY[ temp ] = -8;
								ePhase[ temp ] = 0;
								// Type 3 enters from the left edge for column 0 and from the right
								// edge, moving left, otherwise.
								if( eCh[ temp ] == 3 ){
									eX[ temp ] = -8;
									if( tempY != 0 ){
										eX[ temp ] = w0 + 8;
										ePhase[ temp ] = 1;
									}
									eY[ temp ] = 40;
								}
								// Type 4 starts below the playfield.
								if( eCh[ temp ] == 4 ){
									eY[ temp ] = h0 + 8;
								}
								break;
							}
						}
					} else{
						// ground targets use slots 7 to 9
						for( temp = 9; temp >= 7; temp-- ){
							if( eCh[ temp ] == 0 ){
								eCh[ temp ] = tempX;
								// Same parallax formula as the tile rows, so the target sits on
								// column tempY of the ground.
								eX[ temp ] = ( w0 / 2 - pX ) / 4 - ( 160 - w0 ) / 2 + tempY * 16 + 8;
								eY[ temp ] = -8;
								break;
							}
						}
					}
				}

				// player missiles and enemy bullets
				if( frameCnt % 2 == 0 ) g.setColor( 255, 210, 0 );
				// Missiles and bullets share this loop over 8 slots; bullets flash gold on even
				// frames and white on odd ones.
				for( h = 7; h >= 0; h-- ){
					if( shotY[ h ] > 0 ){
						g.drawImage( image[ 3 ], shotX[ h ] - 7 + xOffset, shotY[ h ] - 3 + yOffset, Graphics.LEFT | Graphics.TOP );
						for( idx = 6; idx >= 0; idx-- ){
							// Missiles test only air slots 0 to 6, within 10 pixels; ground
							// targets can only be hit by lasers.
							if( eCh[ idx ] <= 0 || dist( shotX[ h ], shotY[ h ], eX[ idx ], eY[ idx ] ) > 100 ){
								continue;
							}
							if( chara == 4 ) chara = 0;
							if( eCh[ idx ] >= 100 ){
								g.drawImage( image[ 4 ], shotX[ h ] - 3 + xOffset, shotY[ h ] + yOffset, Graphics.LEFT | Graphics.TOP );
								// A missile costs the boss 1 point and a laser 2; at 0 the stage
								// is cleared with 100 * (stage + 1) points and a 16-frame
								// explosion.
								if( --boss <= 0 ){
									score += 100 * ( stage + 1 );
									nextMode = 4;
									eCh[ idx ] = -16;
								}
							} else{
								// Type 5 objects are destroyed without score.
								if( eCh[ idx ] != 5 ) score += 10;
								eCh[ idx ] = -2;
							}
							// The -10 that follows leaves shotY negative, which still marks the
							// slot free.
							shotY[ h ] = 0;
							break;
						}
						shotY[ h ] -= 10;
					}
					if( bulletY[ h ] > 0 ){
						g.fillRect( bulletX[ h ] - 1 + xOffset, bulletY[ h ] - 1 + yOffset, 3, 3 );
						// Bullets kill within 5 pixels (squared distance under 25).
						if( dist( pX, 104, bulletX[ h ], bulletY[ h ] ) < 25 ){
							nextMode = 3;
						}
						// Integer division shortens the step: heading 8 moves (0, 5) and heading 6
						// moves (2, 3).
						bulletX[ h ] += cosTable[ bulletDir[ h ] ] / 3;
						bulletY[ h ] += sinTable[ bulletDir[ h ] ] / 2;
						// The headings used for bullets all point downward.
						if( bulletX[ h ] < 0 || w0 < bulletX[ h ] || h0 < bulletY[ h ] ) bulletY[ h ] = 0;
					}
				}

				// homing chain of the boss
				if( chainDir >= 0 ){
					// While its head is on the playfield the chain advances one 10-pixel step per
					// frame; once off it, the chain ends.
					if( chainX[ 0 ] >= 0 && w0 >= chainX[ 0 ] && chainY[ 0 ] >= 0 && h0 >= chainY[ 0 ] ){
						// Touching the ship within 8 pixels ends the chain and costs a life.
						if( dist( pX, 104, chainX[ 0 ], chainY[ 0 ] ) <= 64 ){
							chainDir = -1;
							nextMode = 3;
						} else{
							// Shifting by one keeps the last five head positions as the trail.
							System.arraycopy( chainX, 0, chainX, 1, 4 );
							System.arraycopy( chainY, 0, chainY, 1, 4 );
							// The chain steers only while above y 45 + 5 * (stage % 5); lower down
							// it keeps its heading.
							if( chainY[ 0 ] < 45 + stage % 5 * 5 ){
								// turn one step towards the player if that gets closer
								tempX = dist( pX, 104, chainX[ 1 ] + cosTable[ chainDir ], chainY[ 1 ] + sinTable[ chainDir ] );
								idx = ( chainDir + 1 ) % 16;
								temp = ( chainDir + 15 ) % 16;
								tempY = dist( pX, 104, chainX[ 1 ] + cosTable[ idx ], chainY[ 1 ] + sinTable[ idx ] );
								// Heading 8 always turns at least one step: toward idx, unless
								// temp comes out closer.
								if( chainDir == 8 || tempY < tempX ){
									chainDir = idx;
									tempX = tempY;
								}
								tempY = dist( pX, 104, chainX[ 1 ] + cosTable[ temp ], chainY[ 1 ] + sinTable[ temp ] );
								if( tempY < tempX ){
									chainDir = temp;
								}
							}
							chainX[ 0 ] = chainX[ 1 ] + cosTable[ chainDir ];
							chainY[ 0 ] = chainY[ 1 ] + sinTable[ chainDir ];
						}
					} else{
						chainDir = -1;
					}
					// Drawn also on the frame the chain ends, at its last position.
					drawPolyline( g, chainX, chainY, 5 );
				}

				// homing lasers of the player
				g.setColor( 0, 190, 110 );
				for( h = 3; h >= 0; h-- ){
					// States 0 to 15 fly and -10 to -2 shrink; -1 and the marker states 20 to 22
					// are skipped here.
					if( laserState[ h ] != -1 && laserState[ h ] < 16 ){
						if( laserState[ h ] >= 0 ){
							// A laser more than 30 pixels outside the playfield drops into the
							// shrink phase.
							if( laserX[ h ][ 0 ] >= -30 && w0 + 30 >= laserX[ h ][ 0 ] && laserY[ h ][ 0 ] >= -30 && h0 + 30 >= laserY[ h ][ 0 ] ){
								// Hit radius is 20 pixels (squared 400).
								if( dist( eX[ lTarget[ h ] ], eY[ lTarget[ h ] ], laserX[ h ][ 0 ], laserY[ h ][ 0 ] ) <= 400 ){
									// -10 starts a 9-frame shrink that ends at -1, freeing the
									// slot.
									laserState[ h ] = -10;
									if( chara == 4 ) chara = 0;
									if( eCh[ lTarget[ h ] ] >= 100 ){
										g.drawImage( image[ 4 ], laserX[ h ][ 0 ] + xOffset, laserY[ h ][ 0 ] + yOffset, Graphics.LEFT | Graphics.TOP );
										boss -= 2;
										if( boss <= 0 ){
											score += 100 * ( stage + 1 );
											eCh[ lTarget[ h ] ] = -16;
											nextMode = 4;
										}
									} else{
										// Lasered enemies give 20 points, type 8 gives 30 and type
										// 5 none.
										if( eCh[ lTarget[ h ] ] != 5 ) score += 20;
										if( eCh[ lTarget[ h ] ] == 8 ) score += 10;
										eCh[ lTarget[ h ] ] = -2;
									}
								} else{
									System.arraycopy( laserX[ h ], 0, laserX[ h ], 1, 4 );
									System.arraycopy( laserY[ h ], 0, laserY[ h ], 1, 4 );
									// Steering like the chain: compare the distance to the target
									// after a straight step, a clockwise turn and a
									// counter-clockwise turn, and keep the shortest.
									tempX = dist( eX[ lTarget[ h ] ], eY[ lTarget[ h ] ], laserX[ h ][ 1 ] + cosTable[ laserState[ h ] ], laserY[ h ][ 1 ] + sinTable[ laserState[ h ] ] );
									idx = ( laserState[ h ] + 1 ) % 16;
									temp = ( laserState[ h ] + 15 ) % 16;
									tempY = dist( eX[ lTarget[ h ] ], eY[ lTarget[ h ] ], laserX[ h ][ 1 ] + cosTable[ idx ], laserY[ h ][ 1 ] + sinTable[ idx ] );
									if( laserState[ h ] == 8 || tempY < tempX ){
										laserState[ h ] = idx;
										tempX = tempY;
									}
									tempY = dist( eX[ lTarget[ h ] ], eY[ lTarget[ h ] ], laserX[ h ][ 1 ] + cosTable[ temp ], laserY[ h ][ 1 ] + sinTable[ temp ] );
									if( tempY < tempX ) laserState[ h ] = temp;
									// straight lines move faster than turns
									if( laserState[ h ] != idx && laserState[ h ] != temp ){
										laserX[ h ][ 0 ] = laserX[ h ][ 1 ] + cosTable[ laserState[ h ] ] * 3;
										laserY[ h ][ 0 ] = laserY[ h ][ 1 ] + sinTable[ laserState[ h ] ] * 3;
									} else{
										laserX[ h ][ 0 ] = laserX[ h ][ 1 ] + cosTable[ laserState[ h ] ];
										laserY[ h ][ 0 ] = laserY[ h ][ 1 ] + sinTable[ laserState[ h ] ];
									}
								}
							} else{
								laserState[ h ] = -10;
							}
						} else{
							// the tail shrinks after a hit
							System.arraycopy( laserX[ h ], 0, laserX[ h ], 1, 4 );
							System.arraycopy( laserY[ h ], 0, laserY[ h ], 1, 4 );
							laserState[ h ]++;
						}
						drawPolyline( g, laserX[ h ], laserY[ h ], 5 );
					}
				}

				// lock-on markers
				for( h = 3; h >= 0; h-- ){
					// The marker shrinks from 20 to 16 pixels over two frames, then turns green
					// and stays until fired; a lock on an enemy that has died is dropped.
					if( laserState[ h ] == 20 ){
						g.setColor( 0xFFFFFF );
						g.drawRect( eX[ lTarget[ h ] ] - 10 + xOffset, eY[ lTarget[ h ] ] - 10 + yOffset, 20, 20 );
						laserState[ h ] = 21;
					} else if( laserState[ h ] == 21 ){
						g.setColor( 0xFFFFFF );
						g.drawRect( eX[ lTarget[ h ] ] - 8 + xOffset, eY[ lTarget[ h ] ] - 8 + yOffset, 16, 16 );
						laserState[ h ] = 22;
					} else if( laserState[ h ] == 22 ){
						g.setColor( 0, 190, 110 );
						g.drawRect( eX[ lTarget[ h ] ] - 8 + xOffset, eY[ lTarget[ h ] ] - 8 + yOffset, 16, 16 );
						if( eCh[ lTarget[ h ] ] <= 0 ) laserState[ h ] = -1;
					}
				}
				// The 16-pixel ship sprite is drawn centered on pX.
				g.drawImage( image[ 1 ], pX - 8 + xOffset, 96 + yOffset, Graphics.LEFT | Graphics.TOP );
			} else if( mode == 4 ){
				// Stage clear: the ship holds for 30 frames, then flies up 15 pixels a frame; keys
				// are ignored for 20 frames, and a key or frame 50 starts the next stage.
				if( frameCnt < 30 ){
					g.drawImage( image[ 1 ], pX - 8 + xOffset, 96 + yOffset, Graphics.LEFT | Graphics.TOP );
				}
				if( frameCnt < 20 ){
					key = 32768;
				} else{
					scrollY -= 4;
					if( frameCnt >= 30 ){
						g.drawImage( image[ 1 ], pX - 8 + xOffset, 96 + ( 30 - frameCnt ) * 15 + yOffset, Graphics.LEFT | Graphics.TOP );
					}
					g.drawString( "STAGE", ( w0 - 30 ) / 2 + xOffset, 30 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
					g.drawString( "CLEAR", ( w0 - 30 ) / 2 + xOffset, 43 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
					if( key != 32768 || frameCnt >= 50 ){
						// The new stage value changes the next map, background and boss.
						stage++;
						nextMode = 2;
					}
				}
			} else if( mode == 3 ){
				// Miss: two explosion frames, images 6 then 5, replace the ship.
				if( frameCnt < 2 ){
					if( chara == 4 ) chara = 0;
					g.drawImage( image[ 6 - frameCnt ], pX - 8 + xOffset, 96 + yOffset, Graphics.LEFT | Graphics.TOP );
				}
				if( frameCnt < 20 ){
					key = 32768;
				} else{
					if( gotLife == 0 ){
						g.drawString( "GAME", ( w0 - 24 ) / 2 + xOffset, 30 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
						g.drawString( "OVER", ( w0 - 24 ) / 2 + xOffset, 43 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
					}
					// A key or frame 50 ends the miss: a spare life restarts the stage through
					// setup, otherwise the continue screen opens.
					if( key != 32768 || frameCnt >= 50 ){
						// mode is set directly here, so frameCnt is not reset.
						if( gotLife == 0 ){
							mode = 5;
							key = 32768;
						} else{
							gotLife--;
							nextMode = 2;
						}
					}
				}
			} else if( mode == 5 ){
				g.drawString( "CONTINUE", ( w0 - 54 ) / 2 + xOffset, 30 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
				g.drawString( "1.YES", ( w0 - 30 ) / 2 + xOffset, 43 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
				g.drawString( "9.NO", ( w0 - 30 ) / 2 + xOffset, 56 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
				// Continuing replays the same stage.
				if( key == Canvas.KEY_NUM1 ){
					score = 0;
					gotLife = 2;
					nextMode = 2;
				}
				if( key == Canvas.KEY_NUM9 ){
					Star.instance.showGameOver();
					nextMode = 1;
				}
				// Cancels this frame's scroll step so the background holds still.
				scrollY += 4;
			} else{
				// stage start demo
				scrollY -= 4;
				// The ship rises 2 px per frame from y 136 and reaches row 96 at frameCnt = 20, when play
				// starts.
				g.drawImage( image[ 1 ], pX - 8 + xOffset, 136 - frameCnt * 2 + yOffset, Graphics.LEFT | Graphics.TOP );
				if( frameCnt > 5 ){
					g.drawString( "STAGE", ( w0 - 30 ) / 2 + xOffset, 30 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
					g.drawString( String.valueOf( stage % 5 + 1 ), ( w0 - 6 ) / 2 + xOffset, 43 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
					g.drawString( "START", ( w0 - 30 ) / 2 + xOffset, 56 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
				}
				// Switching directly keeps frameCnt counting from the demo.
				if( frameCnt >= 20 ) mode = 0;
			}

			g.setColor( 0xFFFFFF );
			// score is padded with leading zeros from scoreText
			scoreStr = String.valueOf( score );
			// Digits are right-aligned in a 7-character field from x 5: score 1234 draws three
			// zeros from scoreText and then the digits at 5 + 3 * fontW.
			g.drawString( scoreStr, 5 + ( 7 - scoreStr.length() ) * fontW + xOffset, 13 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
			g.drawChars( scoreText, 0, 7 - scoreStr.length(), 5 + xOffset, 13 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
			g.drawString( String.valueOf( gotLife ), w0 - 12 + xOffset, 13 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
			g.drawImage( image[ 2 ], w0 - 22 + xOffset, 6 + yOffset, Graphics.LEFT | Graphics.TOP );

			// frameCnt advances only on painted game frames.
			if( ++frameCnt > 999 ) frameCnt = 0;
			// Covers anything drawn outside the playfield this frame.
			if( xPadding || yPadding ){
				g.setColor( 0 );
				g.fillRect( 0, 0, rawW, yOffset );
				g.fillRect( 0, h0 + yOffset, rawW, yOffset );
				g.fillRect( 0, 0 + yOffset, xOffset, h0 );
				g.fillRect( w0 + xOffset, 0 + yOffset, xOffset, h0 );
				g.setColor( 0xFFFFFF );
				g.drawRect( -1 + xOffset, -1 + yOffset, w0 + 2, h0 + 2 );
			}
		} else if( nowScrnNum == 3 ){
			g.setColor( 0xFFFFFF );
			g.drawString( "PAUSE", ( w0 - 30 ) / 2 + xOffset, 75 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
		} else if( nowScrnNum == 1 ){
			// loading bar grows by one unit per loaded image
			int unitW = ( w0 - 4 - 4 ) / 2 / imageNum;
			// Example: w0 132 gives 124 / 2 / 71 = 0, so each image adds 1 pixel and the bar is 71
			// + 3 = 74 wide.
			int barUnit = unitW == 0 ? 1 : unitW;
			int barW = barUnit * imageNum + 1 + 2;
			int barH = 8;
			int barY = ( h0 - g.getFont().getHeight() - 2 - barH ) / 2;
			int strOffset = g.getFont().getHeight();

			g.setColor( 0, 0, 0 );
			g.fillRect( xOffset, yOffset, w0, h0 );

			g.setColor( 255, 255, 255 );
			g.drawString( "Loading ...", xOffset + 64, yOffset + barY, Graphics.HCENTER | Graphics.TOP );
			g.drawRect( xOffset + ( w0 - barW ) / 2, yOffset + barY + strOffset + 2, barW, barH );
			// The filled part grows with loadCnt inside a 2-pixel margin.
			g.fillRect( xOffset + ( w0 - barW ) / 2 + 2, yOffset + barY + strOffset + 2 + 2, barUnit * loadCnt, barH - 1 - 2 );
		} else if( nowScrnNum == 4 ){
			// Error screens use the whole screen and absolute coordinates, ignoring the playfield
			// offsets.
			g.setColor( 0 );
			g.fillRect( 0, 0, rawW, rawH );
			g.setColor( 0xFFFFFF );
			// Modes 7 and 8 have their own messages; mode 6, set when a map fails to load, shows
			// the internal error.
			if( mode == 7 ){
				g.drawString( "Autentication error", 10, 10 + fontH, Graphics.LEFT | Graphics.BOTTOM );
				g.drawString( "by Dwango game arena", 20, 40 + fontH, Graphics.LEFT | Graphics.BOTTOM );
				g.drawString( "Need subscribe", 20, 40 + fontH * 2, Graphics.LEFT | Graphics.BOTTOM );
			} else if( mode == 8 ){
				g.drawString( "Communication Error", 10, 10 + fontH, Graphics.LEFT | Graphics.BOTTOM );
			} else{
				g.drawString( "Internal Error", 10, 10 + fontH, Graphics.LEFT | Graphics.BOTTOM );
			}
		} else if( nowScrnNum == 2 ){
			g.setColor( 0 );
			g.fillRect( 0 + xOffset, 0 + yOffset, w0, h0 );
			g.drawImage( image[ 0 ], ( w0 - 114 ) / 2 + xOffset, 10 + yOffset, Graphics.LEFT | Graphics.TOP );
			g.setColor( 0xFFFFFF );
			// Centering assumes 6 pixels per character: "HISCORE " is 8 of them, 48 pixels.
			g.drawString( "HISCORE " + hiScore, ( w0 - 48 - 6 * String.valueOf( hiScore ).length() ) / 2 + xOffset, 126 + yOffset, Graphics.LEFT | Graphics.BOTTOM );
			// blinking prompt
			g.setColor( rgb[ rgbOffset ], rgb[ rgbOffset ], rgb[ rgbOffset ] );
			g.drawString( "Push key to start!", xOffset + w0 / 2, 113 + yOffset, Graphics.HCENTER | Graphics.BASELINE );
			// Steps through the 16 brightness values, wrapping with the mask.
			rgbOffset++;
			rgbOffset &= 0x000F;
		}
		if( xPadding || yPadding ){
			// black borders around the centered playfield
			g.setColor( 0 );
			if( yPadding ){
				g.fillRect( 0, 0, rawW, yOffset );
				// Adding rawH & 1 covers the extra row when the margin is odd: rawH 177 gives
				// yOffset 23 and a bottom band 24 rows high from 153 to 177.
				g.fillRect( 0, h0 + yOffset, rawW, yOffset + ( rawH & 1 ) );
			}
			if( xPadding ){
				g.fillRect( 0, 0 + yOffset, xOffset, h0 );
				g.fillRect( w0 + xOffset, 0 + yOffset, xOffset + ( rawW & 1 ), h0 );
			}
			g.setColor( 0xFFFFFF );
			g.drawRect( -1 + xOffset, -1 + yOffset, w0 + 2, h0 + 2 );
		}
		// Tells showScreen() that this frame has been drawn.
		nowScrnNum = -1;
	}

	/**
	 * Returns the squared distance between two points.
	 */
	private static int dist( int x1, int y1, int x2, int y2 ) {
		// Comparing against a squared radius needs no square root: 121 tests 11 pixels.
		return ( x2 - x1 ) * ( x2 - x1 ) + ( y2 - y1 ) * ( y2 - y1 );
	}

	/**
	 * Draws the first num points as connected lines, shifted by the playfield offset.
	 */
	public void drawPolyline( Graphics g, int[] x, int[] y, int num ){
		for( int i = 0; i < num - 1; i++ ) g.drawLine( x[ i ] + xOffset, y[ i ] + yOffset, x[ i + 1 ] + xOffset, y[ i + 1 ] + yOffset );
	}

	/**
	 * Game thread: loads sprites behind the loading screen, then runs one frame per pass until
	 * quit is set.
	 */
	public void run(){
		showScreen( 1 );
		loadSprites();
		// Soft key 0 is the menu command while the title shows.
		setSoftKey( 0, Star.strings.getStrings( "cmdMenu" )[ 0 ] );
		nextKey = 32768;

		while( !quit ){
			// Copying once per frame means each press is seen in exactly one frame; of several
			// presses between frames only the last is kept.
			key = nextKey;
			nextKey = 32768;
			// Mode changes take effect only here, at the start of a frame, and they restart frameCnt.
			if( nextMode >= 0 ){
				frameCnt = 0;
				mode = nextMode;
				nextMode = -1;
			}

			// The title resets score, lives, boss and stage on every frame it shows.
			if( mode == 1 ){
				score = 0;
				gotLife = 2;
				boss = 0;
				stage = 0;
				setSoftKey( 0, Star.strings.getStrings( "cmdMenu" )[ 0 ] );
				setSoftKey( 1, "" );
				// Any key starts stage setup in this same pass and drops any pending mode; the
				// title is still drawn once.
				if( key != 32768 ){
					mode = 2;
					nextMode = -1;
				}
				showScreen( 2 );
			} else if( mode == 2 ){
				// Soft keys become pause (priority 0) and back (priority 1) for commandAction().
				setSoftKey( 0, Star.strings.getStrings( "cmdPause" )[ 0 ] );
				setSoftKey( 1, Star.strings.getStrings( "cmdBack" )[ 0 ] );

				try{
					// map file: length, spawn table, row table, row patterns
					InputStream in = getClass().getResourceAsStream( "/maps/" + ( stage % 5 + 1 ) );
					// The length is two big-endian bytes; the same count sizes mapDeco.
					map = new byte[ ( in.read() << 8 ) + in.read() ];
					mapDeco = new byte[ map.length ];
					in.read( map );
					in.read( mapDeco );

					// One byte gives the number of 10-byte row patterns.
					mapBase = new byte[ in.read() ][ 10 ];
					for( h = 0; h < mapBase.length; h++ ) in.read( mapBase[ h ] );
					in.close();
					pause = false;
				} catch( Exception e ){
					// Any failure while loading leads to the internal error screen.
					nextMode = 6;
					mode = 6;
					continue;
				}
				pX = w0 / 2;
				scrollY = 160;
				// A new stage or a miss before the boss starts from the end of the map; a miss in
				// a boss fight starts at 160, 48 frames before the boss returns with full hit
				// points.
				if( boss <= 0 || boss == 99 ) scrollY = mapDeco.length * 16 - 32;
				// Clears every slot: enemies, stars, lasers, missiles and bullets.
				for( h = 9; h >= 0; h-- ){
					eCh[ h ] = 0;
					if( h < 5 ) bgY[ h ] = 0;
					if( h < 4 ) laserState[ h ] = -1;
					if( h < 8 ){
						shotY[ h ] = 0;
						bulletY[ h ] = 0;
					}
				}
				chainDir = -1;
				boss = 99;
				chara = 4;
				// Setup draws nothing; the next pass shows the start demo.
				mode = 999;
			} else if( mode == 6 || mode == 7 || mode == 8 ){
				showScreen( 4 );
			} else if( !pause ){
				// Modes 0, 3, 4, 5 and 999 all draw through screen 0 unless paused.
				showScreen( 0 );
			} else{
				showScreen( 3 );
			}
		}
		Star.instance.notifyDestroyed();
	}

	/**
	 * Loads /images/0.png to /images/70.png in order, redrawing the loading bar after each.
	 */
	private void loadSprites(){
		try{
			for( int i = 0; i < imageNum; i++ ){
				image[ i ] = Image.createImage( "/images/" + i + ".png" );
				loadCnt++;
				showScreen( 1 );
			}
			System.gc();
		} catch( IOException e ){
			// An IOException stops loading; the remaining image slots stay unset.
			e.printStackTrace();
		}
	}

	/**
	 * Positive codes are kept as they are and other codes become game actions; directions and keys
	 * 0 to 2 set keyState bits, and every code becomes nextKey.
	 */
	public void keyPressed( int keyCode ){
		try{
			int key;
			if( keyCode > 0 ){
				key = keyCode;
			} else{
				key = getGameAction( keyCode );
			}
			if( key == Canvas.LEFT ){
				keyState |= 0x01;
			} else if( key == Canvas.RIGHT ){
				keyState |= 0x02;
			} else if( key == Canvas.UP ){
				keyState |= 0x04;
			} else if( key == Canvas.KEY_NUM0 ){
				keyState |= 0x08;
			} else if( key == Canvas.KEY_NUM1 ){
				keyState |= 0x10;
			} else if( key == Canvas.KEY_NUM2 ){
				keyState |= 0x20;
			}
			nextKey = key;
		} catch( Exception e ){
		}
	}

	/**
	 * Clears the bits keyPressed() sets; nextKey is left alone.
	 */
	public void keyReleased( int keyCode ){
		try{
			int key;
			if( keyCode > 0 ){
				key = keyCode;
			} else{
				key = getGameAction( keyCode );
			}
			if( key == Canvas.LEFT ){
				keyState &= ~0x01;
			} else if( key == Canvas.RIGHT ){
				keyState &= ~0x02;
			} else if( key == Canvas.UP ){
				keyState &= ~0x04;
			} else if( key == Canvas.KEY_NUM0 ){
				keyState &= ~0x08;
			} else if( key == Canvas.KEY_NUM1 ){
				keyState &= ~0x10;
			} else if( key == Canvas.KEY_NUM2 ){
				keyState &= ~0x20;
			}
		} catch( Exception e ){
		}
	}

	/**
	 * Priority tells the soft keys apart: 0 for soft key 0 and 1 for soft key 1, as setSoftKey()
	 * creates them.
	 */
	public synchronized void commandAction( Command command, Displayable screen ){
		if( mode == 1 ){
			// On the title, soft key 0 opens Star.menuList.
			if( command.getPriority() == 0 )
				Display.getDisplay( Star.instance ).setCurrent( Star.menuList );
		} else{
			if( command.getPriority() == 0 ){
				// Elsewhere soft key 0 toggles pause and relabels itself; run() then shows screen
				// 3.
				pause = !pause;
				if( pause )
					setSoftKey( 0, Star.strings.getStrings( "cmdContinue" )[ 0 ] );
				else
					setSoftKey( 0, Star.strings.getStrings( "cmdPause" )[ 0 ] );
			} else if( command.getPriority() == 1 ){
				// Soft key 1 returns to the title at the start of the next frame.
				nextMode = 1;
			}
		}
	}

	/**
	 * Replaces the soft key command at the given index (0 or 1); an empty name removes it.
	 */
	public void setSoftKey( int softKey, String cmdName ){
		// Kept so the old command can be removed after its slot is replaced.
		Command[] oldSoftKeys = new Command[] { softKeys[ 0 ], softKeys[ 1 ] };
		if( softKeys[ softKey ] != null ){
			// An unchanged label returns early, so the title's per-frame calls do not remove and
			// re-add commands.
			if( cmdName.compareTo( softKeys[ softKey ].getLabel() ) == 0 ) return;
		}
		if( softKey == 0 )
			softKeys[ 0 ] = new Command( cmdName, Command.CANCEL, 0 );
		else
			softKeys[ 1 ] = new Command( cmdName, Command.OK, 1 );
		// Removing the old command before adding the new keeps one command per soft key.
		if( oldSoftKeys[ softKey ] != null ) removeCommand( oldSoftKeys[ softKey ] );
		if( !cmdName.equals( "" ) ) addCommand( softKeys[ softKey ] );
	}

	/**
	 * Requests one screen, blocks until paint() has drawn it, then sleeps so each frame takes at
	 * least 125 ms.
	 */
	public void showScreen( int scrnNum ){
		try{
			nowScrnNum = scrnNum;
			repaint();
			serviceRepaints();
			// wait until paint() has handled the request
			while( nowScrnNum != -1 ) Thread.sleep( 1 );
			// keep about 8 frames per second
			long curTime = System.currentTimeMillis();
			// A clock that went backwards skips the wait.
			if( curTime >= preTime && curTime - preTime <= 125 )
				Thread.sleep( 125 - ( curTime - preTime ) );
			preTime = System.currentTimeMillis();
		} catch( Exception e ){
		}
	}
}
