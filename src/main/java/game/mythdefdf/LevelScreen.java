/*
 * Runs an eight-page screen that the next and previous buttons cycle through: pages 0 to 5 show
 * text and picture spots, page 6 shows a ring of linked node sprites, and page 7 shows a
 * scrollable grid of monster portraits. onLoaded must run first; it scales the layout from a
 * 1280x752 reference, clones portraits into fixed sprite slots, and lays out page 0. handleInput
 * changes state and calls layoutScene, which sets up the text fields, the scroll bounds and the
 * position of button 0. onUpdate counts down the tap cooldown and moves the FlingScroller, and
 * onDraw reads scrollX and scrollY from that scroller to offset the grid and node pages. Drawing,
 * input and layout all share the slot numbers in spriteIds, so those indices must stay in step
 * across the methods.
 */
package game.mythdefdf;

import android.graphics.Rect;
import app.core.InputHandler.QueuedEvent;
import app.i18n.LanguageTable;
import game.engine.BillingUtils;
import game.engine.Engine;
import game.engine.FlingScroller;
import game.engine.MathUtil;
import game.engine.SceneLoader;
import game.engine.SpritePool;
import game.engine.Vec2;

public class LevelScreen extends SceneLoader {
	
	
	/**
	 * Number of portraits in each row of the grid page; the counts add up to 16, which matches
	 * spotCount and the portrait slots 13 to 28.
	 */
	private int[] columnCounts = new int[] {3, 5, 4, 4};
	private int spotCount = 16;
	
	
	/**
	 * One row for each text page, states 0 to 5, so the six rows must match stateStart to
	 * stateEnd. Text spots hold a text id, a position on the 1280x752 reference screen, a point
	 * size, an ARGB colour, an alignment and a wrap width; sprite spots hold only a slot and a
	 * position.
	 */
	private final Spot[][] pageSpots = new Spot[][] {
			{ new Spot(294, 818, 203, 33, 0xfffdfd87, 0, 407), new Spot(11, 140, 61) },
			{ new Spot(293, 647, 172, 33, 0xfffdfd87, 0, 540), new Spot(295, 187, 481, 33, 0xfffdfd87, 0, 440), new Spot(4, 145, 71), new Spot(5, 640, 400) },
			{ new Spot(296, 685, 80, 33, 0xfffdfd87, 0, 422), new Spot(297, 182, 408, 33, 0xfffdfd87, 0, 465), new Spot(298, 161, 501, 33, 0xfffdfd87, 0, 490), new Spot(6, 134, 61), new Spot(7, 678, 255) },
			{ new Spot(303, 730, 190, 33, 0xfffdfd87, 0, 407), new Spot(12, 160, 140) },
			{ new Spot(299, 721, 127, 33, 0xfffdfd87, 0, 430), new Spot(300, 195, 495, 33, 0xfffdfd87, 0, 450), new Spot(8, 153, 71), new Spot(9, 688, 295) },
			{ new Spot(301, 632, 86, 30, 0xfffdfd87, 0, 513), new Spot(302, 308, 612, 33, 0xfffdfd87, 0, 795), new Spot(10, 134, 61) },
		};
		
	/**
	 * Scaled copy of pageSpots, built in onLoaded. It stays null until then, so layout and drawing must
	 * not run before loading.
	 */
	private Spot[][] spots = null;
	
	/**
	 * States 0 to 5 are the text pages, 6 is the node page and 7 is the grid page; stateCount is
	 * where next and previous wrap around, so 7 goes to 0 and 0 goes to 7.
	 */
	private static int stateStart = 0;
	private static int stateEnd = 5;
	private static int stateBonus = 6;
	private static int stateMaze = 7;
	
	private static int stateCount = 8;
	
	/**
	 * Set in onLoaded to Engine.scaleX / 1.5, so a scaleX of 1.5 gives 1.0; heightScale copies it,
	 * and it scales the portrait pivots.
	 */
	public static float uiScale = 1.0f;
	
	/**
	 * Pool ids of the background tiles that cover the screen, made from slot 79 in onLoaded and
	 * released in unload.
	 */
	private int[] tileIds = null;
	
	/**
	 * A node on the node page. Its id selects a row in RenderTables and the portrait slot id + 36,
	 * and x and y are grid units that drawing multiplies by 180 and 200 times heightScale from the
	 * group's anchor.
	 */
	private static class Waypoint {
	  public int id = -1;
	  public float x = 0.0f;
	  public float y = 0.0f;
	  
	  public Waypoint(int id, float x, float y) {
	    this.id = id;
	    this.x = x;
	    this.y = y;
	  }
	}
	
	
	/**
	 * A field value of -1 means unused; a spot counts as a sprite spot when spriteIndex is not -1
	 * and as a text spot when textId is not -1.
	 */
	private static class Spot {
	  public int spriteIndex = -1;
	  public int textId = -1;
	  public float x = -1;
	  public float y = -1;
	  public float fontSize = -1;
	  public int color = -1;
	  public int align = 0;
	  public float width = -1;
	  
	  public Spot() {}
	  
	  /**
	   * Builds a text spot; pt is kept as a float so onLoaded can multiply it by fitScale.
	   */
	  public Spot(int textId, int x, int y, int pt, int color, int align, int width) {
	    spriteIndex = -1;
	    this.textId = textId;
	    this.x = x;
	    this.y = y;
	    fontSize = pt;
	    this.color = color;
	    this.align = align;
	    this.width = width;
	  }
	  
	  /**
	   * Builds a sprite spot; align keeps its default of 0, which only text spots read.
	   */
	  public Spot(int spriteIndex, int x, int y) {
	    this.spriteIndex = spriteIndex;
	    textId = -1;
	    this.x = x;
	    this.y = y;
	    fontSize = -1;
	    color = -1;
	    width = -1;
	  }
	  
	}
	
	/**
	 * Current page, 0 to 7, which picks the branches in drawing, layout, input and update.
	 */
	private int state = 0;
	/**
	 * Three groups that are drawn around anchors 0, 2 and 4. The 24 ids run 0 to 23 and map onto
	 * portrait slots 36 to 59. Ids 22 and 23 are shown only when unlockedA and unlockedB are set.
	 */
	private Waypoint[][] waypoints = new Waypoint[][] {
	  new Waypoint[] { new Waypoint(0, 0.0f, 0.0f), 
	      new Waypoint(1, 0.0f, 1.0f), 
	      new Waypoint(2, 0.0f, 2.0f), 
	      new Waypoint(3, 1.0f, 1.0f), 
	      new Waypoint(4, 2.0f, 1.0f), 
	      new Waypoint(5, 1.0f, 2.0f), 
	      new Waypoint(6, 1.0f, 0.0f), 
	      new Waypoint(7, 2.0f, 0.0f),
	      new Waypoint(23, 2.0f,  2.0f) },
	  new Waypoint[] { new Waypoint(8, 0.0f, 0.0f),
	      new Waypoint(9, 0.0f, 1.0f),
	      new Waypoint(10, 0.0f, 2.0f),
	      new Waypoint(11, -1.0f, 0.0f),
	      new Waypoint(12, -2.0f, 0.0f),
	      new Waypoint(13, -1.0f, -1.0f),
	      new Waypoint(14, -1.0f, 1.0f),
	      new Waypoint(15, -2.0f, 1.0f),
	      new Waypoint(16, -1.0f, 2.0f),
	      new Waypoint(21, -2.0f, 2.0f) },
	  new Waypoint[] { new Waypoint(17, 0.0f, 0.0f),
	      new Waypoint(20, -1.0f, -1.0f),
	      new Waypoint(18, 0.0f, -1.5f),
	      new Waypoint(19, 1.0f, -1.0f),
	      new Waypoint(22, 2.0f, -1.0f) },
	};
	
	/**
	 * Whole-pixel copies of the scroller position that the grid and node pages subtract when they
	 * draw.
	 */
	private int scrollY = 0;
	private int scrollX = 0;
	
	/**
	 * Scroll range in pixels, set by layoutScene for the grid and node pages and clamped there to
	 * 0 when the content fits.
	 */
	private int maxScrollX = 0;
	private int maxScrollY = 0;
	
	private FlingScroller scroller = new FlingScroller();
	/**
	 * Seconds left before taps are accepted again. onUpdate counts it down and sets it to exactly
	 * 0f, because input compares it with == 0f.
	 */
	public float cooldown = 0f;
	
	/**
	 * Extra pool handles; -1 means none, and unload releases only those that are not -1.
	 */
	private int extraSprite;
	private int spareSprite;
	private int reserveSprite;
	
	/**
	 * Where the last press (event type 1) landed; release handling compares against it to tell a
	 * tap from a drag.
	 */
	private float touchDownY;
	private float touchDownX;
  /**
   * The pivot of frame slot 29 multiplied by its scale. layoutScene sets it and the grid drawing
   * adds it to every cell position.
   */
  private int offsetX;
  private int offsetY;
  
	/**
	 * Starts with no extra handles and zero grid offsets, and clears the engine buffer cache.
	 */
	public LevelScreen() {
		new Rect();
		
		// Alternative page layout, built but not used.
		Spot[][] alternateSpots = new Spot[][] {
				{ new Spot(304, 818, 203, 33, 0xfffdfd87, 0, 407), new Spot(11, 140, 61) },
				{ new Spot(309, 640, 261, 21, 0xfffdfd87, 1, 1148), new Spot(310, 640, 505, 21, 0xfffdfd87, 1, 1148), new Spot(305, 285, 560, 21, 0xfffdfd87, 0, 366), 
					new Spot(82, 157, 53), new Spot(83, 603, 53), new Spot(84, 158, 296), new Spot(85, 604, 296), new Spot(81, 647, 548) },
				{ new Spot(293, 647, 172, 33, 0xfffdfd87, 0, 540), new Spot(295, 187, 481, 33, 0xfffdfd87, 0, 440), new Spot(4, 145, 71), new Spot(5, 640, 400) },
				{ new Spot(296, 685, 80, 33, 0xfffdfd87, 0, 422), new Spot(297, 182, 408, 33, 0xfffdfd87, 0, 465), new Spot(298, 161, 501, 33, 0xfffdfd87, 0, 490), new Spot(6, 134, 61), new Spot(7, 678, 255) },
				{ new Spot(303, 730, 190, 33, 0xfffdfd87, 0, 407), new Spot(12, 160, 140) },
				{ new Spot(299, 721, 127, 33, 0xfffdfd87, 0, 430), new Spot(300, 195, 495, 33, 0xfffdfd87, 0, 450), new Spot(8, 153, 71), new Spot(9, 688, 295) },
				{ new Spot(301, 632, 86, 30, 0xfffdfd87, 0, 513), new Spot(302, 308, 612, 33, 0xfffdfd87, 0, 795), new Spot(10, 134, 61) },
			};
		
		// These -1 values let unload skip handles that were never assigned.
		extraSprite = -1;
		spareSprite = -1;
		reserveSprite = -1;
		
		this.offsetX = 0;
		this.offsetY = 0;
		
		new Vec2();
		
		Engine.buffers.clearCache();
		Engine.buffers.clearCache();
	}
	
	
	/**
	 * Takes a slot index, not a pool id, and returns true only when that sprite is visible and
	 * contains the point.
	 */
	private boolean hitButton(int buttonIndex, float screenX, float screenY) {
		return SpritePool.visible[this.spriteIds[buttonIndex]] && SpritePool.containsPoint(this.spriteIds[buttonIndex], screenX, screenY);
	}
	
	/**
	 * Draws the 16 border slots 63 to 78 in order, using the positions that initSprites set.
	 */
	private void drawBorder() {
    for (int i = 63; i <= 78; i++) {
        SpritePool.drawDispatch(this.spriteIds[i]);
    }
	}
	
	/**
	 * Pins the corner groups of three to the screen corners: 67 to 69 at top left, 70 to 72 at top
	 * right, 73 to 75 at bottom right and 76 to 78 at bottom left. Edge pieces 63 and 64 run along
	 * the top and bottom, and 65 and 66 run along the sides, with 66 at the right edge.
	 */
	private void initSprites() {
    SpritePool.posX[this.spriteIds[67]] = SpritePool.posX[this.spriteIds[68]] = SpritePool.posX[this.spriteIds[69]] = 0f;
    SpritePool.posY[this.spriteIds[67]] = SpritePool.posY[this.spriteIds[68]] = SpritePool.posY[this.spriteIds[69]] = 0f;

    SpritePool.posX[this.spriteIds[70]] = SpritePool.posX[this.spriteIds[71]] = SpritePool.posX[this.spriteIds[72]] = Engine.screenWidth;
    SpritePool.posY[this.spriteIds[70]] = SpritePool.posY[this.spriteIds[71]] = SpritePool.posY[this.spriteIds[72]] = 0f;

    SpritePool.posX[this.spriteIds[73]] = SpritePool.posX[this.spriteIds[74]] = SpritePool.posX[this.spriteIds[75]] = Engine.screenWidth;
    SpritePool.posY[this.spriteIds[73]] = SpritePool.posY[this.spriteIds[74]] = SpritePool.posY[this.spriteIds[75]] = Engine.screenHeight;

    SpritePool.posX[this.spriteIds[76]] = SpritePool.posX[this.spriteIds[77]] = SpritePool.posX[this.spriteIds[78]] = 0f;
    SpritePool.posY[this.spriteIds[76]] = SpritePool.posY[this.spriteIds[77]] = SpritePool.posY[this.spriteIds[78]] = Engine.screenHeight;
    
    // Edges only grow: a 1920-wide screen widens 63 and 64 from 1280 to 1920, while a 1024-wide
    // screen leaves them as they are.
    if (Engine.screenWidth > SpritePool.width[this.spriteIds[63]]) {
    		SpritePool.width[this.spriteIds[63]] = SpritePool.width[this.spriteIds[64]] = Engine.screenWidth;
    }
    if (Engine.screenHeight > SpritePool.height[this.spriteIds[65]]) {
    		SpritePool.height[this.spriteIds[65]] = SpritePool.height[this.spriteIds[66]] = Engine.screenHeight;
    }
    // The pivot is set after any widening, so placing it at screenWidth / 2 centres the edge
    // pieces horizontally.
    SpritePool.pivotX[this.spriteIds[63]] = SpritePool.pivotX[this.spriteIds[64]] = MathUtil.round(SpritePool.width[this.spriteIds[63]] / 2f);

    SpritePool.posX[this.spriteIds[63]] = SpritePool.posX[this.spriteIds[64]] = Engine.screenWidth / 2;
    SpritePool.posY[this.spriteIds[63]] = SpritePool.posY[this.spriteIds[65]] = SpritePool.posY[this.spriteIds[66]] = 0f;
    SpritePool.posX[this.spriteIds[66]] = Engine.screenWidth;
    SpritePool.posY[this.spriteIds[64]] = Engine.screenHeight;
	}
	
	/**
	 * handleInput returns false on every path, so this never reports the event as consumed.
	 */
	@Override
	public boolean onEvent(QueuedEvent event) {
		return this.handleInput(event);
	}
	

	/**
	 * Draw order is tiles, the drifting overlay in slot 80, the page content, the border, the
	 * buttons and, on pages 6 and 7, the card overlay.
	 */
	@Override
	public void onDraw() {
	  for (int i = 0; i < this.tileIds.length; i++) {
	      SpritePool.drawDispatch(this.tileIds[i]);
	  }
		  
		// On a 1280x752 screen, x moves between -640 and 0 and y between -188 and 0 as driftTime
		// grows, because each term is a half-amplitude sine minus the same half amplitude.
		SpritePool.posX[this.spriteIds[80]] = (Engine.screenWidth * 0.5f) * 0.5f * MathUtil.sin(1f * this.driftTime) - (Engine.screenWidth * 0.5f) * 0.5f;
		SpritePool.posY[this.spriteIds[80]] = (Engine.screenHeight * 0.25f) * 0.5f * MathUtil.cos(1f * this.driftTime) - (Engine.screenHeight * 0.25f) * 0.5f;
		SpritePool.onChanged(this.spriteIds[80]);
		SpritePool.drawDispatch(this.spriteIds[80]);
		
		this.drawSpotsAndBackground();
		this.drawBorder();
		
		this.drawButtons();
		
		if (this.state == stateMaze || this.state == stateBonus) {
		    CardLevelScreen.instance.onDraw();
		}
		
		this.limitFrameRate(40);
	}
	
	/**
	 * Slot 2 moves to the next page, slot 1 moves to the previous page and slot 0 leaves the
	 * screen; see handleInput.
	 */
	public void drawButtons() {
		this.drawSprite(2);
		this.drawSprite(1);
		this.drawSprite(0);
	}
	
	/**
	 * Draws whichever page is current: text pages draw their sprite spots and text fields, page 7
	 * draws the portrait grid and page 6 draws anchors, node highlights, link lines and node
	 * portraits, in that order.
	 */
	public void drawSpotsAndBackground() {
	  
    if (this.state >= stateStart && this.state <= stateEnd) {
        int i;
        int spriteIndex;
        
        for (i = 0; i < this.spots[this.state].length; ++i) {
          if (this.spots[this.state][i].spriteIndex != -1) {
              spriteIndex = this.spots[this.state][i].spriteIndex;
              // Only sprites with blend mode 0 get a highlight. The loop below draws the sprites
              // on top; it only moves sprite 30 and does not draw it again.
              if(SpritePool.blendMode[this.spriteIds[spriteIndex]] == 0)
              {
                this.scaleSprite(this.spriteIds[30], this.spriteIds[spriteIndex], 1.12f, 1.12f);
                this.drawSprite(30);
              }
          }
        }


        for ( i = 0; i < this.spots[this.state].length; ++i) {
      			if (this.spots[this.state][i].spriteIndex != -1) {
      	        spriteIndex = this.spots[this.state][i].spriteIndex;
      	        this.scaleSprite(this.spriteIds[30], this.spriteIds[spriteIndex], 1.12f, 1.12f);
      	        this.drawSprite(spriteIndex);
      			}
        }

        // Draws the three text fields that layoutScene configured for this page.
        for (i = 0; i < 3; ++i) {
            this.rasterTexts[i + 0].show();
        }
    }


    if (this.state == stateMaze) {
        // shiftX is zero when scrollX equals half of maxScrollX, so the grid sits at the centre of
        // its scroll range.
        float shiftX = this.maxScrollX / 2.0f - this.scrollX;
        float scale = heightScale;
        float shiftY = (scale * 64.0f) - this.scrollY;
        float cellWidth = scale * 214.0f;
        float rowHeight = scale * 250.0f;
        // cellGap is the blank space after each frame. With heightScale 1 and a 180-wide frame at
        // scale 1 it is 34, so a row of 5 is 5*214-34 = 1036 wide and starts at screenWidth / 2 -
        // 518.
        int cellGap = (int)(cellWidth - SpritePool.width[this.spriteIds[29]] * SpritePool.scaleX[this.spriteIds[29]]);
        int monsterNumber = 0;
        
        for (int i = 0; i < this.columnCounts.length; ++i) {
            int column = 0;
            for (int j = 0; j < this.columnCounts[i]; ++j) {
                // Portraits 13 to 28 go in row order. A locked 27 or 28 still uses up a
                // monsterNumber but not a column, so the later portraits close the gap.
                int spriteIndex = monsterNumber + 13;
                if( 
                    (spriteIndex == 27
                  && !this.unlockedA)
                  || (spriteIndex == 28
                  && !this.unlockedB))
                {
                  ++monsterNumber;
                }
                else
                {
                  // Frame 29 is placed first, then the portrait takes its position and highlight
                  // 30 is sized around it before all three are drawn.
                  this.placeSprite(29, (int)(Engine.screenWidth / 2.0f - (this.columnCounts[i] * cellWidth - cellGap) / 2.0f + column * cellWidth + this.offsetX + shiftX), (int)(i * rowHeight + this.offsetY + shiftY));
                  this.placeSprite(spriteIndex, SpritePool.posX[this.spriteIds[29]], SpritePool.posY[this.spriteIds[29]]);
                  this.scaleSprite(this.spriteIds[30], this.spriteIds[29], 1.12f, 1.12f);
                  this.drawSprite(30);
                  this.drawSprite(29);
                  this.drawSprite(spriteIndex);
                  ++column;
                  ++monsterNumber;
                }
            }
        }
    }

    if (this.state == stateBonus) {
        // shiftY is also zero at half of maxScrollY, so the node page centres in both directions.
        float shiftX = this.maxScrollX / 2.0f - this.scrollX;
        float shiftY = this.maxScrollY / 2.0f - this.scrollY;
        int anchorIndex = 1;

        // Six anchor points on a circle around the screen centre.
        float anchors[] = new float[12];

        // The angles are 30, 90, 150, 210, 270 and 330 degrees, and 0.017453292 converts degrees
        // to radians. With heightScale 1 on 1280x752, anchor 0 is (640+155.88, 376+90), which
        // truncates to (795, 466).
        for (int i = 0; i < 6; ++i) {
          
            anchors[(i << 1) + 0] = (int)((Engine.screenWidth / 2) + heightScale * 180.0f * MathUtil.cos((i * 60.0f + 30.0f) * 0.017453292f));
            anchors[(i << 1) + 1] = (int)((Engine.screenHeight / 2) + heightScale * 180.0f * MathUtil.sin((i * 60.0f + 30.0f) * 0.017453292f));
        }

        // Slots 33, 34 and 35 go on the odd anchors 1, 3 and 5, at 90, 210 and 330 degrees.
        for (int i = 0; i < 3; ++i) {
            this.placeSprite(i + 33, (int)(anchors[(anchorIndex << 1) + 0] + shiftX), (int)(anchors[(anchorIndex << 1) + 1] + shiftY));
            this.scaleSprite(this.spriteIds[32], this.spriteIds[i + 33], 1.27f, 1.27f);
            this.drawSprite(32);
            this.drawSprite(i + 33);
            anchorIndex += 2;
        }

        // Waypoint group i uses anchor 2*i, so the groups sit at 30, 150 and 270 degrees.
        anchorIndex = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < this.waypoints[i].length; ++j) {
                Waypoint waypoint = this.waypoints[i][j];

                
                if ((waypoint.id != 22 || this.unlockedA)
                  && (waypoint.id != 23 || this.unlockedB))
                {
                    // Slot 60 here only gives highlight 31 a position and size. For waypoint 4 at
                    // (2, 1) with heightScale 1 it lands at (795+360, 466+200) = (1155, 666).
                    this.placeSprite(60, (int)(anchors[(anchorIndex << 1) + 0] + waypoint.x * 180.0f * heightScale + shiftX), (int)(anchors[(anchorIndex << 1) + 1] + waypoint.y * 200.0f * heightScale + shiftY));
                    this.scaleSprite(this.spriteIds[31], this.spriteIds[60], 1.27f, 1.27f);
                    this.drawSprite(31);
                }

            }
            anchorIndex += 2;
        }

        anchorIndex = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < this.waypoints[i].length; ++j) {
                Waypoint waypoint = this.waypoints[i][j];

                if ((waypoint.id == 22 && !this.unlockedA)
                  || (waypoint.id == 23 && !this.unlockedB))
                  {
                    continue;
                  }
                
                // Each node has a row of 35 values; value 23 is the id of the node it links to.
                int linkId = RenderTables.intValues[waypoint.id * 35 + 23];
                // The link is looked up only inside the same group; when the linked id is not in
                // the group, no line is drawn.
                Waypoint linkNode = null;
                for (int k = 0; k < this.waypoints[i].length; ++k) {
                  if (this.waypoints[i][k].id == linkId) {
                    linkNode = this.waypoints[i][k];
                    break;
                  }
                }
                                  
                if (linkNode != null) {
                    float startX = anchors[(anchorIndex << 1) + 0] + linkNode.x * 180.0f * heightScale + shiftX;
                    float startY = anchors[(anchorIndex << 1) + 1] + linkNode.y * 200.0f * heightScale + shiftY;
                    float endX = anchors[(anchorIndex << 1) + 0] + waypoint.x * 180.0f * heightScale + shiftX;
                    float endY = anchors[(anchorIndex << 1) + 1] + waypoint.y * 200.0f * heightScale + shiftY;
                    // Straight-line distance in pixels: a 180-pixel gap gives 180, and with scaleX
                    // 1.5 the crop below becomes 120 texels, so the scaled line is exactly as long
                    // as the gap.
                    double lineLength = Math.sqrt(Math.pow(endX - startX, 2.0) + Math.pow(endY - startY, 2.0));

                    int lineSprite = this.spriteIds[3];
                    SpritePool.setCrop(lineSprite, 0, 0, (int)(lineLength / SpritePool.scaleX[this.spriteIds[3]]), (int)SpritePool.height[this.spriteIds[3]]);
                    SpritePool.computeTexRect(this.spriteIds[3]);
                    
                    // The line starts at the linked node and is rotated toward this node, using
                    // the difference in grid units.
                    this.placeSprite(3, startX, startY);
                    this.rotateSprite(3, MathUtil.angle2D(waypoint.x - linkNode.x, waypoint.y - linkNode.y));
                    this.drawSprite(3);
                }

            }
            anchorIndex += 2;
        }

        anchorIndex = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < this.waypoints[i].length; ++j) {
                Waypoint waypoint = this.waypoints[i][j];

                if ((waypoint.id == 22 && !this.unlockedA)
                  || (waypoint.id == 23 && !this.unlockedB)) {
                    continue;
                }
                
                // Value 21 of the node's row selects the frame sprite.
                int nodeKind = RenderTables.intValues[waypoint.id * 35 + 21];
                
                int frameSprite = -1;
                // Kinds 0, 2 and 1 map to frame slots 60, 61 and 62.
                if (nodeKind == 0) {
                  frameSprite = 60;
                }
                if (nodeKind == 2) {
                  frameSprite = 61;
                }
                if (nodeKind == 1) {
                  frameSprite = 62;
                }

                this.placeSprite(frameSprite, (int)(anchors[(anchorIndex << 1) + 0] + waypoint.x * 180.0f * heightScale + shiftX), (int)(anchors[(anchorIndex << 1) + 1] + waypoint.y * 200.0f * heightScale + shiftY));
                this.drawSprite(frameSprite);
                // The portrait for node id sits in slot id + 36, which matches the clones made in
                // onLoaded.
                this.placeSprite(waypoint.id + 36, SpritePool.posX[this.spriteIds[frameSprite]], SpritePool.posY[this.spriteIds[frameSprite]]);
                this.drawSprite(waypoint.id + 36);
            }
            anchorIndex += 2;
        }
    }
	}

	/**
	 * Runs after every page change and once at the end of onLoaded. It sets up the text fields for
	 * text pages, places button 0, and on pages 6 and 7 resets the scroller, its bounds and the
	 * stored touch point.
	 */
	public void layoutScene() {
		
	  
	  // Text pages.
    if (this.state >= stateStart && this.state <= stateEnd) {
        // Hide the text fields and reset their size.
        for (int i = 0; i < 3; i++) {
           this.rasterTexts[i + 0].visible = false;
           this.rasterTexts[i + 0].setMaxSize(512, 512);
        }

        int textIndex = 0; 
        // Show up to three text fields for the page's text spots.
        for (int i = 0; i < this.spots[this.state].length; ++i) {
            
          // Only the first three text spots of a page get fields 0 to 2; any further text spots
          // are ignored.
          if (this.spots[this.state][i].textId != -1 && textIndex <= 2) {
                this.rasterTexts[textIndex + 0].visible = true;
                this.rasterTexts[textIndex + 0].setLineSpacing(0.88f);
                this.rasterTexts[textIndex + 0].setTextStyle((int)this.spots[this.state][i].fontSize,
                                                      this.spots[this.state][i].color,
                                                      this.spots[this.state][i].align);
                this.rasterTexts[textIndex + 0].setWrapWidth((int)this.spots[this.state][i].width);
                this.rasterTexts[textIndex + 0].setTextMeasured(LanguageTable.getText(this.spots[this.state][i].textId));
                // Spot x and y are offsets from the centre, already scaled in onLoaded.
                this.rasterTexts[textIndex + 0].setOrigin((int) (Engine.screenWidth / 2.0f + this.spots[this.state][i].x),
                                                   (int) (Engine.screenHeight / 2.0f + this.spots[this.state][i].y));
                ++textIndex;
            }
        }
    }
    
    // Button 0 keeps the same height but moves sideways: it sits at 1046*widthScale on page 0, at
    // the centre on page 6 and at 215*widthScale on every other page.
    if (this.state == stateStart) {
        this.placeSprite(0, 1046.0f * this.widthScale, Engine.screenHeight - (SpritePool.height[this.spriteIds[0]] * SpritePool.scaleY[this.spriteIds[0]]) * 0.75f);
    }
    else if (this.state == stateBonus) {
        this.placeSprite(0, Engine.screenWidth / 2, Engine.screenHeight - (SpritePool.height[this.spriteIds[0]] * SpritePool.scaleY[this.spriteIds[0]]) * 0.75f);
    }
    else {
        this.placeSprite(0, 215.0f * this.widthScale, Engine.screenHeight - (SpritePool.height[this.spriteIds[0]] * SpritePool.scaleY[this.spriteIds[0]]) * 0.75f);
    }

    if (this.state == stateMaze) {
        float topMargin = heightScale * 64.0f;
        float cellWidth = heightScale * 214.0f;
        float rowHeight = heightScale * 250.0f;
        int maxColumns = 0;
        
        for (int i = 0; i < this.columnCounts.length; ++i) {
            if (this.columnCounts[i] > maxColumns) {
                maxColumns = this.columnCounts[i];
            }
        }
        
        
        this.offsetX = (int)(SpritePool.pivotX[this.spriteIds[29]] * SpritePool.scaleX[this.spriteIds[29]]);
        this.offsetY = (int)(SpritePool.pivotY[this.spriteIds[29]] * SpritePool.scaleX[this.spriteIds[29]]);
        
        
        int cellGap = (int)(cellWidth - SpritePool.width[this.spriteIds[29]] * SpritePool.scaleX[this.spriteIds[29]]);

        // The visible width leaves out 54 pixels and two widths of button 2. With heightScale 1, 5
        // columns, cellGap 34, a 1280-wide screen and a 100-wide button, this is 1036 - 1026 = 10.
        this.maxScrollX = (int)Math.max(maxColumns * cellWidth - cellGap - ((Engine.screenWidth - 54) - SpritePool.width[this.spriteIds[2]] * 2f), 0f);

        // Four rows of 250 give 1000; on a 752-high screen the visible height is 752-54-64 = 634,
        // so maxScrollY is 366.
        this.maxScrollY = (int)Math.max(this.columnCounts.length * rowHeight - ((Engine.screenHeight - 54) - topMargin), 0.0f);
        this.scroller.reset();
        this.scroller.setBounds(this.maxScrollX, this.maxScrollY);
        
        if (this.maxScrollX != 0) {
            // The scroller starts at the middle of the x range, which is the zero-shift point used
            // in drawing.
            this.scroller.x = this.maxScrollX / 2.0f;
        }
        
        // These stay 0 until onUpdate sees the scroller moving and copies its position in.
        this.scrollX = 0;
        this.scrollY = 0;
        
        this.scroller.setFriction(0.5f);
        this.touchDownX = 0.0f;
        this.touchDownY = 0.0f;
    }

    if (this.state == stateBonus) {
        // The node page extent is six radii of 180*heightScale plus one width of frame 61; with
        // heightScale 1 and a 100-wide frame that is 1180.
        float extentX = heightScale * 180.0f * 2.0f + SpritePool.width[this.spriteIds[61]] + heightScale * 180.0f * 4.0f;
        this.maxScrollX = (int)Math.max(extentX - ((Engine.screenWidth - 54) - SpritePool.width[this.spriteIds[2]] * 2f), 0.0f);

        // The vertical extent is two radii, one height of slot 33 and 3.5 node rows of
        // 200*heightScale.
        double extentY = 180.0f * heightScale * 2.0f + SpritePool.height[this.spriteIds[33]] + heightScale * 200.0f * 3.5;
        this.maxScrollY = (int)Math.max(extentY - (Engine.screenHeight - 54), 0.0);
        this.scroller.reset();
        this.scroller.setBounds(this.maxScrollX, this.maxScrollY);
        if (this.maxScrollX != 0) {
            this.scroller.x = this.maxScrollX / 2.0f;
        }
        if (this.maxScrollY != 0) {
            this.scroller.y = this.maxScrollY / 2.0f;
        }
        this.scrollX = 0;
        this.scrollY = 0;
        this.scroller.setFriction(0.5f);
        this.touchDownX = 0.0f;
        this.touchDownY = 0.0f;
    }
}

	
	/**
	 * Returns false for hidden sprites; the area test itself is SpritePool.overlaps with the given
	 * sizes.
	 */
	private boolean overlapsSprite(int spriteIndex, float centerX, float centerY, float width, float height, float margin, float extra) {
		return SpritePool.visible[this.spriteIds[spriteIndex]] && SpritePool.overlaps(this.spriteIds[spriteIndex], centerX, centerY, width, height, margin, extra);
	}
	
	/**
	 * Event type 1 records the press point and type 2 ends a tap; type 8 with data 4 toggles the
	 * popup and type 12 carries pause and exit codes. On pages 6 and 7 a tap that stays within
	 * 7*heightScale on both axes selects a sprite after a 0.3 s delay.
	 */
	public boolean handleInput(QueuedEvent evt) {
		
		if (evt.type == 8 && evt.data == 4) {
			  FireController.instance.playSound(R.raw.btn_press);
			  if (!Game.popup.isPlaying()) {
			  	Game.popup.play(1);
			  }
			  else {
			  	Game.popup.stop();
			  }
		}
		if (evt.type == 12 && evt.data == 1) {
			Game.pause();
			BillingUtils.refresh();
		}
		if (evt.type == 12 && evt.data == 0) {
			GameScreen.currentStage = -1;
			Game.bootstrap.sendState((byte) 1);
		}
		if (evt.type == 12 && evt.data == 4) {
			GameScreen.isLoaded = true;
			GameScreen.currentStage = -1;
			Game.bootstrap.sendState((byte) 1);
		}
		if (evt.type == 12) {
		    int code = evt.data;
		}
		if (evt.type == 2) {
			// Each button test needs cooldown == 0, so once the next button sets 0.5 the previous
			// and back tests in the same event are skipped.
			if (this.hitButton(2, evt.x, evt.y)==true && this.cooldown==0f) {
				FireController.instance.playSound(R.raw.btn_press);
	      if (this.state < stateCount - 1) {
	          this.state = this.state + 1;
	      } else {
	          this.state = 0;
	      }
	      // The card overlay is reset before the new page's layout, so no selection carries over
	      // between pages.
	      CardLevelScreen.instance.reset();
	      this.layoutScene();
	      this.scaleSpriteEased(2, 1.1f, 1.1f, 0.2f, 4);
	      this.cooldown = 0.5f;
			}
			if (this.hitButton(1, evt.x, evt.y)==true && this.cooldown==0f) {
				FireController.instance.playSound(R.raw.btn_press);
	      if (this.state > 0) {
	          this.state = this.state - 1;
	      } else {
	          this.state = stateCount - 1;
	      }
	      CardLevelScreen.instance.reset();
	      this.layoutScene();
	      // The negative x factor keeps slot 1 mirrored, matching the -1 x scale set in onLoaded.
	      this.scaleSpriteEased(1, -1.1f, 1.1f, 0.2f, 4);
        this.cooldown = 0.5f;
			}
      // The back button sets no cooldown; it sends state 1 after a 0.30 s delay so its scale
      // animation can play first.
      if (this.hitButton(0, evt.x, evt.y)==true && this.cooldown==0f) {
          this.scaleSpriteEased(0, 1.1f, 1.1f, 0.2f, 4);
          FireController.instance.playSound(R.raw.btn_press);
          CardLevelScreen.instance.reset();
          
          Game.scheduler.schedule(this, new Runnable() {
		          @Override
		          public void run() {
		              Game.bootstrap.sendState((byte) 1);
		          }
		      }, 0.30f);

          
      }
		}

		if (this.state == stateMaze) {
        // Drags scroll the grid only when the touch is not on a button and the card overlay is
        // idle.
        if (!this.hitButton(0, evt.x, evt.y) && !this.hitButton(2, evt.x, evt.y) && !this.hitButton(1, evt.x, evt.y) && CardLevelScreen.instance.getState() == 0) {
            this.scroller.onTouch(evt.type, evt.x, evt.y);
        }
        if (evt.type == 1 && this.cooldown == 0f) {
            this.touchDownX = evt.x;
            this.touchDownY = evt.y;
        }
        if (evt.type == 2 && this.cooldown == 0f) {

            // A release counts as a tap only if it is within 7*heightScale of the press on both
            // axes; with heightScale 1, a move of 5 px in x and 3 px in y counts as a tap.
            if (Math.abs(evt.x - this.touchDownX) < heightScale * 7.0f) {
                if (Math.abs(evt.y - this.touchDownY) >= heightScale * 7.0f) {
                    return false;
                }

                // While the card overlay is active, any tap just closes it.
                if (CardLevelScreen.instance.getState() != 0) {
                    CardLevelScreen.instance.reset();
                }
                else
                {
              	  
                    float tapWidth = heightScale * 34.0f;
                    float tapHeight = heightScale * 43.0f;
                    boolean overlapFound = false;
                    // Checks portrait slots 13 to 28 and passes monster index i (0 to 15);
                    // overlapping portraits can each match and schedule a selection.
                    for (int i = 0; i < this.spotCount; ++i) {
                      int spriteIndex = i + 13;
                      if (this.overlapsSprite(spriteIndex, evt.x, evt.y, tapWidth, tapHeight, tapWidth, tapHeight))
                      {
                          overlapFound = true;
                          FireController.instance.playSound(R.raw.btn_press);
                          this.scaleSpriteEased(spriteIndex, 1.1f, 1.1f, 0.2f, 4);
                          final int monster = i;
                          
                          Game.scheduler.schedule(this, new Runnable() {
                              @Override
                              public void run() {
                                  CardLevelScreen.instance.beginSelection(monster);
                              }
                          }, 0.30f);
                          this.cooldown = 0.3f;
                          
                      }
                    }
                    if (!overlapFound) {
                        CardLevelScreen.instance.reset();
                    }
                }
            }
        }
		}
		if (this.state == stateBonus) {
			  if (!this.hitButton(0, evt.x, evt.y) && !this.hitButton(2, evt.x, evt.y) && !this.hitButton(1, evt.x, evt.y) && CardLevelScreen.instance.getState() == 0) {
					  this.scroller.onTouch(evt.type, evt.x, evt.y);
			  }
			  if (evt.type == 1) {
				    if (this.cooldown == 0f)
				    {
	            this.touchDownX = evt.x;
	            this.touchDownY = evt.y;
				    }
			  }
	      if (evt.type == 2 && this.cooldown == 0f) {
	          if (Math.abs(evt.x - this.touchDownX) < heightScale * 7.0f) {
	              if (Math.abs(evt.y - this.touchDownY) >= heightScale * 7.0f) {
	                  return false;
	              }
	              if (CardLevelScreen.instance.getState() != 0) {
	                  CardLevelScreen.instance.reset();
	              } else {
	                  boolean found = false;
	                  // Slots 33 to 35 are tested with no margin, and node portraits 36 to 59 get
	                  // a 13*heightScale margin.
	                  for (int i = 33; i <= 59; i++) {
	                    float marginX = 0.0f;
	                    float marginY = 0.0f;
	                    if (i > 35) {
	                      marginX = heightScale * 13.0f;
	                      marginY = heightScale * 13.0f;
	                    }
	                    if (!this.overlapsSprite(i, evt.x, evt.y, marginX, marginY, marginX, marginY)) continue;
	                    found = true;
	                    FireController.instance.playSound(R.raw.btn_press);
	                    this.scaleSpriteEased(i, 1.1f, 1.1f, 0.2f, 4);
	                    // Node portraits map to their node id, so slot 40 gives 4, and slots 33 to
	                    // 35 map to 26 to 28, so slot 34 gives 27.
	                    final int target = i > 35 ? i - 36 : i - 33 + 26;
	              			
                  Game.scheduler.schedule(this, new Runnable() {
                      @Override
                      public void run() {
                          CardLevelScreen.instance.beginTargeting(target);
                      }
                  }, 0.30f);
                  this.cooldown = 0.3f;
	                }
	                if (!found) {
	                    CardLevelScreen.instance.reset();
	                }
	              }
	          }
	      }
		}
		// Every path returns false.
		return false;
	}
	
	/**
	 * Seconds added up in onUpdate that drive the drift of the slot 80 overlay.
	 */
	private float driftTime;
  /**
   * widthScale is screenWidth / 1280, and heightScale holds uiScale; both are set in onLoaded.
   */
  private float widthScale;
  private float heightScale;
  /**
   * Read once in onLoaded; they hide the locked portraits 27 and 28 and nodes 22 and 23.
   */
  public boolean unlockedA;
  public boolean unlockedB;

	
	@Override
	public void onUpdate(float elapsedTime) {
		// With cooldown 0.3 and two 0.2 s frames, it drops to 0.1 and then below zero, so it is
		// set to 0f.
		if (this.cooldown > 0) {
		    this.cooldown = this.cooldown - elapsedTime;
		    if (this.cooldown <= 0) {
		        this.cooldown = 0f;
		    }
		}
		
		this.driftTime += elapsedTime;

		this.scroller.update(elapsedTime);

		// The position is copied only while the scroller is moving on that axis, before saveAnchor
		// records the frame.
		if (this.scroller.dy != 0.0f) {
		    this.scrollY = (int)this.scroller.y;
		}
		
    if (this.scroller.dx != 0.0f) {
        this.scrollX = (int)this.scroller.x;
    }

    this.scroller.saveAnchor();
		
    SpritePool.tick(this.spriteIds[0], elapsedTime);
    SpritePool.tick(this.spriteIds[1], elapsedTime);
    SpritePool.tick(this.spriteIds[2], elapsedTime);
		
    // The card overlay is updated only on pages 6 and 7, the same pages that draw it.
    if (this.state == stateMaze || this.state == stateBonus) {
        CardLevelScreen.instance.update(elapsedTime);
    }
		  
    if (this.state == stateMaze) {
        // Ticks portraits 13 to 28 and frame 29 on the grid page.
        for (int i = 13; i <= 29; i++) {
            SpritePool.tick(this.spriteIds[i], elapsedTime);
        }
    }

    if (this.state == stateBonus) {
        // Ticks anchors 33 to 35, node portraits 36 to 59 and frame 60 on the node page.
        for (int i = 33; i <= 60; i++) {
            SpritePool.tick(this.spriteIds[i], elapsedTime);
        }
    }
	}
	
	/**
	 * Sizes dst to src's on-screen box grown by the given factors around its centre, and sets
	 * dst's position to the top-left of that grown box. A 100x100 src with its left edge at 0 and
	 * factor 1.12 gives a 112-wide dst at x -6.
	 */
	private void scaleSprite(int dstSprite, int srcSprite, float scaleXFactor, float scaleYFactor) {
		float scaledWidth = SpritePool.width[srcSprite] * SpritePool.scaleX[srcSprite];
		float scaledHeight = SpritePool.height[srcSprite] * SpritePool.scaleY[srcSprite];
		float left = SpritePool.posX[srcSprite] - SpritePool.pivotX[srcSprite] * SpritePool.scaleX[srcSprite];
		float top = SpritePool.posY[srcSprite] - SpritePool.pivotY[srcSprite] * SpritePool.scaleY[srcSprite];
		SpritePool.width[dstSprite] = scaledWidth * scaleXFactor;
		SpritePool.height[dstSprite] = scaledHeight * scaleYFactor;
		SpritePool.posX[dstSprite] = left - scaledWidth * ((scaleXFactor - 1f) / 2f);
		SpritePool.posY[dstSprite] = top - scaledHeight * ((scaleYFactor - 1f) / 2f);
		SpritePool.onChanged(dstSprite);
	}
	

	@Override
	public void onLoaded() {
	    
	  // Unlock flags are read before any drawing, which uses them to hide portraits and nodes.
	  this.unlockedA = Difficulty.isUnlocked(Levels.SPECIAL_A);
    this.unlockedB = Difficulty.isUnlocked(Levels.SPECIAL_B);
		
    TowerWorld.instance.loadResources(true);
    
    MonsterManager.instance.reloadLevel(true, false);
    
    LevelScreen.uiScale = Engine.scaleX / 1.5f;

    SpritePool.width[this.spriteIds[80]] = Engine.screenWidth * 1.5f;
    SpritePool.height[this.spriteIds[80]] = Engine.screenHeight * 1.25f;
    SpritePool.blendMode[this.spriteIds[80]] = 4;
    
    // For 1920x1080, widthScale is 1.5 and heightRatio is 1.436, so fitScale is 1.436.
    this.widthScale = Engine.screenWidth / 1280.0f;
    float heightRatio = Engine.screenHeight / 752.0f;
    float fitScale = Math.min(heightRatio, this.widthScale);
    this.heightScale = uiScale;


        Spot[][] source = this.pageSpots;
        this.spots = new Spot[source.length][];


        for (int i = 0; i < source.length; ++i) {
            this.spots[i] = new Spot[source[i].length];

            for (int j = 0; j < source[i].length; ++j) {
                this.spots[i][j] = new Spot();

                this.spots[i][j].color = source[i][j].color;
                this.spots[i][j].fontSize = source[i][j].fontSize;
                this.spots[i][j].width = source[i][j].width;
                this.spots[i][j].x = source[i][j].x;
                this.spots[i][j].y = source[i][j].y;
                this.spots[i][j].spriteIndex = source[i][j].spriteIndex;
                this.spots[i][j].align = source[i][j].align;
                this.spots[i][j].textId = source[i][j].textId;
                if (this.spots[i][j].textId != -1) {
                    // Text wrap widths scale with screen width, while font sizes use fitScale so
                    // text stays within both axes.
                    this.spots[i][j].width *= this.widthScale;
                    this.spots[i][j].fontSize *= fitScale;
                }


                // Layout coordinates are relative to a 1280x752 screen; store them as offsets from the centre.
                this.spots[i][j].x = ((int)((640.0f - this.spots[i][j].x) * -1.0f)) * this.widthScale;
                // For the first page's text, x 818 becomes 178*widthScale and y 203 becomes
                // -173*heightRatio.
                this.spots[i][j].y = ((int)((376.0f - this.spots[i][j].y) * -1.0f)) * heightRatio;
            }
        }


        // Sprite spots are scaled and placed once here, so the text pages never move them again.
        for (int i = 0; i < this.spots.length; ++i) {
            for (int j = 0; j < this.spots[i].length; ++j) {
                if (this.spots[i][j].spriteIndex != -1) {
                    int spriteIndex = this.spots[i][j].spriteIndex;
                    this.setSpriteScale(spriteIndex, fitScale, fitScale);
                    this.placeSprite(spriteIndex, Engine.screenWidth / 2 + (int)this.spots[i][j].x, Engine.screenHeight / 2 + (int)this.spots[i][j].y);
                }
            }
        }

        this.tileIds = SpritePool.createGrid(this.spriteIds[79], 0, 0, Engine.screenWidth, Engine.screenHeight, false);
        
        // Default bounds until layoutScene sets up a page that scrolls.
        scroller.reset();
        scroller.setBounds(0, 100);
        scroller.setFriction(0.5f);
        Engine.buffers.clearCache();
        
        FireController.instance.setCurrentSlot(R.raw.smus_t1, true);
        
        this.initSprites();
        
        // Buttons 2 and 1 sit at the right and left edges at mid-height; the -1 x scale mirrors
        // slot 1.
        this.placeSprite(2, 1210f * this.widthScale, Engine.screenHeight / 2f);
        this.placeSprite(1, 68f * this.widthScale, Engine.screenHeight / 2f);
        this.placeSprite(0, 206f * this.widthScale, Engine.screenHeight - SpritePool.height[this.spriteIds[0]] * SpritePool.scaleY[this.spriteIds[0]] * 1.5f);
        this.setSpriteScale(1, -1f, 1f);
		 
        
        CardLevelScreen.instance.setGold(-1);
        
        // Replaces slots 36 to 59 with clones of the 24 towers and slots 13 to 28 with clones of
        // the 16 monsters, releasing the tree's own sprites there first. The indices must match the
        // id + 36 and i + 13 mappings used in drawing and input.
        for (int i = 36; i <= 59; i++) {
        		SpritePool.release(this.spriteIds[i]);
        		this.spriteIds[i] = SpritePool.clone(TowerWorld.instance.getPortraitId(i - 36));
    	      SpritePool.setPivot(this.spriteIds[i], SceneLoader.scaleRounded(46f, uiScale), SceneLoader.scaleRounded(63f, uiScale));
        }
        
        for (int i = 13; i <= 28; i++) {
    	      SpritePool.release(this.spriteIds[i]);
    	      this.spriteIds[i] = SpritePool.clone(MonsterManager.instance.getMonsterId(i - 13));
    	      SpritePool.setPivot(this.spriteIds[i], SceneLoader.scaleRounded(56f, uiScale), SceneLoader.scaleRounded(56f, uiScale));
        }
		 
			// Page 0 is laid out last, once all sprites and spots are in place.
			this.state = stateStart;
			this.layoutScene();		
	}
	
	@Override
	public void unload() {
	    // Releases the tiles before super.unload(). tileIds is set to null afterwards, so
	    // onDraw must not run after unload.
	    MonsterManager.instance.releaseHandles();
	    TowerWorld.instance.releaseTables();
	    // tileIds must be non-null here, so unload must not run before onLoaded.
	    for (int i = 0; i < this.tileIds.length; ++i) {
	        SpritePool.release(this.tileIds[i]);
	    }

		  
	    this.tileIds = null;
			if (extraSprite != -1) {
		      SpritePool.release(extraSprite);
			}
			if (spareSprite != -1) {
		      SpritePool.release(spareSprite);
			}
			if (reserveSprite != -1) {
		      SpritePool.release(reserveSprite);
			}
			super.unload();
	}


}
