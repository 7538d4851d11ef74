/*
 * Shows a cylindrical panorama image as a perspective view that the user can drag to look around.
 * It can also rotate on its own, and it can show clickable hot spots read from an HTML image map.
 * The first paint loads the image through initBuffer, which builds an offscreen buffer and the
 * per-column warp tables. Every paint then resamples the wrapped panorama strip into the buffer's
 * left panelWidth columns, overlays any tooltip and copies the buffer to the screen. It then
 * applies the drag deltas to offsetX and offsetY. A background thread asks for a repaint every 50
 * ms, and the mouse handlers feed the drag and hover state that paint reads.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class Panorama extends Applet implements Runnable {
  private Graphics bufferGraphics;
  private Image buffer;

  private Image panoramaImage;
  /**
   * xOffsets[x][y] is the horizontal shift on the cylinder for view column x and picture row y.
   * yOffsets[x][y] is the vertical distance from the image's middle row. Both are filled by
   * buildWarpTables.
   */
  private int[][] xOffsets;
  private int[][] yOffsets;
  /**
   * runLengths[x] counts the columns starting at x whose row-0 yOffsets value is the same, so they
   * can be drawn as one slice.
   */
  private int[] runLengths;
  /**
   * offsetX is the panorama column at the view centre and is kept in [0, imageWidth). offsetY is
   * the picture row at the top of the view.
   */
  private int offsetX, offsetY;
  private int viewWidth, viewHeight;
  private int imageWidth, imageHeight;
  private int lastX, lastY;
  private int pressX, pressY;
  /**
   * These hold the mouse motion since the press, which is not reset until release, and paint turns
   * it into a pan on every frame. Auto-rotation overwrites dragDeltaX with the speed.
   */
  private int dragDeltaX, dragDeltaY;
  /**
   * detailLevel starts at 1 once the tables are built, and paintAnimated raises it towards 8 when
   * frames are slow. drawStep is the strip width used by renderStrips.
   */
  private int detailLevel;
  private int fieldOfView;
  private int panelWidth, panelHeight;
  private int drawStep;
  private int reserved;
  private int rotationStep;

  private boolean tablesReady;
  /**
   * True when the runtime lacks the scaled drawImage. It selects the copyArea renderer and skips
   * every setCursor call.
   */
  private boolean fallbackDrawing;
  private boolean dragging;
  private boolean autoRotateEnabled;
  /**
   * rotating is the current auto-rotate state; autoRotateEnabled decides whether a click may
   * toggle it.
   */
  private boolean rotating;
  private boolean loadStarted = false;

  /**
   * Index into the area arrays of the hot spot under the pointer, or -1 for none.
   */
  private int hoveredArea = -1;

  private Color highlightColor = new Color(255, 255, 225);

  private FontMetrics fontMetrics;
  private DataInputStream mapReader;

  private static final int maxAreas = 10;

  /**
   * Parallel arrays indexed by area number, of which areaCount entries are filled.
   */
  private Polygon[] areaShapes = new Polygon[maxAreas];
  private String[] areaAltTexts = new String[maxAreas];
  private String[] areaHrefs = new String[maxAreas];
  private int areaCount;

  /**
   * Scratch coordinate arrays filled by parseCoordinates and read by the build*Polygon methods.
   * They hold at most 255 points.
   */
  private int[] xPoints = new int[255];
  private int[] yPoints = new int[255];
  private int pointCount;

  private Thread thread;
  private transient long frameTime;
  private transient int frameCount;
  private transient Graphics appletGraphics;
  private int autoRotateSpeed = 3;

  /**
   * Guards paint against re-entry, and run skips repaint while it is set.
   */
  boolean painting = false;

  public Panorama() {
    // The tables are 600 columns by 601 rows; the extra row is the bottom edge read by drawSlices.
    xOffsets = new int[600][601];
    yOffsets = new int[600][601];
    runLengths = new int[600];

    String jdkVersion = System.getProperty("java.version");

    // Only the start of java.version is compared, so any 1.0.x runtime takes the
    // fallback path without probing. Later runtimes probe Graphics.drawImage with the ten-argument
    // scaling signature; if the lookup throws, fallbackDrawing is set instead.
    if (!jdkVersion.startsWith("1.0")) {
      try {
        Class[] drawImageArgs = new Class[] {
           Image.class,
           Integer.TYPE,
           Integer.TYPE,
           Integer.TYPE,
           Integer.TYPE,
           Integer.TYPE,
           Integer.TYPE,
           Integer.TYPE,
           Integer.TYPE,
           ImageObserver.class, };

        fallbackDrawing = false;

        // getMethod throws NoSuchMethodException when the signature is absent, and that sends
        // control to the catch below.
        Graphics.class.getMethod("drawImage", drawImageArgs);

        return;
      } catch (Exception e) {
        fallbackDrawing = true;

        return;
      }
    }

    fallbackDrawing = true;
  }

  /**
   * This constructor and the two after it let the panorama be built outside a browser, defaulting
   * to 360 degrees and a 300 by 200 panel.
   */
  public Panorama(Image img) {
    this(360, img);
  }

  public Panorama(int degrees, Image img) {
    this(degrees, img, 300, 200);
  }

  public Panorama(int degrees, Image img, int width, int height) {
    this();
    fieldOfView = degrees;
    panoramaImage = img;
    panelWidth = width;
    panelHeight = height;
    resize(panelWidth, panelHeight);
  }

  public void start() {
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  public void stop() {
    if (thread != null) {
      // The thread is nulled so that a later start creates a fresh one.
      thread.stop();
      thread = null;
    }
  }

  public void run() {
    appletGraphics = getGraphics();

    while (true) {
      // While rotating and not dragging, each tick resets dragDeltaX to the speed, so paint pans
      // by a fixed amount per frame.
      if (rotating && !dragging) {
        drawStep = detailLevel;
        dragDeltaX = autoRotateSpeed;
      }

      if (!painting)
        repaint();

      try {
        Thread.sleep(50);
      }
      catch (InterruptedException e) {
        stop();
      }
    }
  }

  public Dimension preferredSize() {
    return new Dimension(panelWidth, panelHeight);
  }

  //
  // PUBLIC: void setAutoRotate(int speed)
  // Sets or unsets auto-rotation; zero turns it off.
  //

  public void setAutoRotate(int speed) {
    // Zero disables rotation. A negative speed gives a negative dragDeltaX, so the view turns the
    // other way.
    autoRotateEnabled = (speed != 0);
    rotating = autoRotateEnabled;
    autoRotateSpeed = speed;
    dragDeltaX = 0;
  }

  //
  // PUBLIC: void init()
  // Initializes the applet from its parameters
  // PARAM: <applet> "autorotate" (integer, rotation speed)
  // PARAM: <applet> "degrees" (integer, total degrees in panorama)
  // PARAM: <applet> "image" (string, with URL of panorama image)
  // PARAM: <applet> "map" (string, with name of image map within
  //        parent HTML document)
  //

  public void init() {
    String autorotate = getParameter("autorotate");

    // Integer.parseInt throws NumberFormatException for a non-numeric value.
    if (autorotate != null)
      setAutoRotate(Integer.parseInt(autorotate));
    else
      setAutoRotate(0);

    String degrees = getParameter("degrees");

    if (degrees != null)
      fieldOfView = Integer.parseInt(degrees);
    else
      fieldOfView = 360;

    panoramaImage = getImage(getDocumentBase(), getParameter("image"));

    // The panel size is taken from the applet's size at init; buildWarpTables uses it.
    panelWidth = size().width;
    panelHeight = size().height;
    dragging = false;

    String map = getParameter("map");

    if (map != null)
      loadImageMap(map);
  }

  private synchronized void initBuffer() {
    if (buffer != null) {
      return;
    }

    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(panoramaImage, 0);

    try {
      // Blocks until the image has loaded, so the getWidth and getHeight calls below see real
      // sizes; an interruption is ignored.
      tracker.waitForID(0);
    } catch (Exception e) {
    }

    viewWidth = panelWidth;
    imageWidth = panoramaImage.getWidth(this);
    viewHeight = panelHeight;
    imageHeight = panoramaImage.getHeight(this);

    // Layout: columns 0 to panelWidth-1 are the view, the image starts at panelWidth, and a second
    // copy follows it. That second copy is clipped to a quarter of its width, so a slice that
    // starts near the seam can run past it without wrapping.
    buffer = createImage(imageWidth + panelWidth + (imageWidth / 4), imageHeight);
    bufferGraphics = buffer.getGraphics();
    bufferGraphics.drawImage(panoramaImage, panelWidth, 0, this);
    bufferGraphics.drawImage(panoramaImage, panelWidth + imageWidth, 0, this);
    // drawTooltip measures text through fontMetrics.
    bufferGraphics.setFont(new Font("Helvetica", Font.PLAIN, 11));
    fontMetrics = bufferGraphics.getFontMetrics();

    buildWarpTables();
  }

  private void buildWarpTables() {
    // r is the cylinder radius in pixels: imageWidth spans fieldOfView degrees. For example, 3600
    // pixels over 360 degrees gives 3600 / 6.283, which is about 572.
    int r = (int)(imageWidth / (fieldOfView / 180.0 * 3.1415926));

    // centerView reads viewHeight, which initBuffer sets before this call.
    centerView();

    // The tables are fixed at 600 columns by 600 picture rows, so views or images larger than that
    // are clipped to the table size rather than indexed out of bounds. The row past the last picture
    // row is the bottom edge that drawSlices reads for a view as tall as the picture.
    if (viewWidth > xOffsets.length)
      viewWidth = xOffsets.length;

    if (imageHeight > yOffsets.length)
      imageHeight = yOffsets.length;

    for (int x = 0; x < viewWidth; x++) {
      for (int y = 0; y <= imageHeight; y++) {
        // Screen coordinates relative to the view center
        double theta = x - (viewWidth / 2);
        double rho = (imageHeight / 2) - y;

        // Projects them onto the panorama cylinder
        double cX = (r * Math.atan(theta / r));
        double cY = (rho * r) / Math.sqrt((theta * theta)+(r * r));

        // Worked example with r 572 and theta 300: atan(0.5245) is 0.483, so cX is about 276. cY
        // is rho * 572 / 645.9, about 0.886 rho, so rows shrink towards the view edges.
        xOffsets[x][y] = (int)cX;
        yOffsets[x][y] = (int)cY;
      }
    }

    // The scan runs right to left so runLengths[x+1] is already set when column x matches its
    // neighbour.
    for (int last = 0, x = viewWidth; --x >= 0; ) {
      if (yOffsets[x][0] == last) {
        runLengths[x] = runLengths[x+1] + 1;
      } else {
        last = yOffsets[x][0];
        runLengths[x] = 1;
      }
    }

    // The next paint draws at full detail.
    detailLevel = 1;
    tablesReady = true;
    drawStep = detailLevel;
  }

  /**
   * Skipping the default background clear avoids flicker, because paint covers the view itself.
   */
  public void update(Graphics g) {
    paint(g);
  }

  public void paint(Graphics g) {
    if (painting)
      return;
    painting = true;

    // Until the buffer exists, a loading message is shown. The first such call loads the image
    // synchronously, then asks for another repaint to show the view.
    if (buffer == null) {
      g.setFont(new Font("Helvetica", Font.PLAIN, 20));

      String message = "Panorama Loading...";
      FontMetrics fm = g.getFontMetrics();
      int messageWidth = fm.stringWidth(message);
      int messageHeight = fm.getHeight();

      g.setColor(Color.lightGray);
      g.fillRect(0, 0, panelWidth, panelHeight);
      g.setColor(Color.white);
      // White, black and light grey passes, offset by 0, 2 and 1 pixels, give the message a raised
      // look.
      g.drawString(message, (panelWidth-messageWidth) / 2, (panelHeight+messageHeight) / 2);
      g.setColor(Color.black);
      g.drawString(message, (panelWidth-messageWidth) / 2+2, (panelHeight+messageHeight) / 2+2);
      g.setColor(Color.lightGray);
      g.drawString(message, (panelWidth-messageWidth) / 2+1, (panelHeight+messageHeight) / 2+1);

      if (!loadStarted) {
        loadStarted = true;
        initBuffer();
        repaint();
      }
    } else {
      if (fallbackDrawing)
        paintAnimated(g);
      else
        drawSlices(g, 1, 0, tablesReady);

      // The tooltip is drawn into the buffer after the view, so it overlays the view and is
      // redrawn on every frame.
      if (hoveredArea != -1)
        drawTooltip(areaAltTexts[hoveredArea]);

      g.drawImage(buffer, 0, 0, this);
    }

    // Pan speed is dragDeltaX * imageWidth / (viewWidth * 16). For example, 3 * 3600 / 4800 gives
    // 2 pixels per frame. Because the deltas accumulate from the press point, holding the pointer
    // away keeps the view panning.
    if (dragDeltaX != 0 && viewWidth > 0)
      panHorizontal(((dragDeltaX * imageWidth) / (viewWidth << 4)));

    if (dragDeltaY != 0 && viewWidth > 0)
      panVertical(((dragDeltaY * imageWidth) / (viewWidth << 4)));

    // Moving views use the coarser strip width; mouseUp restores drawStep to 1.
    if (dragDeltaX != 0 || dragDeltaY != 0)
      drawStep = detailLevel;

    painting = false;
  }

  public void paintAnimated(Graphics g) {
    // The local frameTime shadows the field. It starts at 10000 so that the comparison below keeps
    // the measured duration.
    long frameTime = 10000;
    long startTime = System.currentTimeMillis();
    renderStrips(g, detailLevel, drawStep, tablesReady);
    long endTime = System.currentTimeMillis();
    if (frameTime > (endTime - startTime))
      frameTime = endTime - startTime;
    // A frame slower than 100 ms coarsens later strips, up to a detail level of 8.
    if (detailLevel < 8 && frameTime > 100 && endTime != startTime)
      detailLevel++;

    // Example: a 50 ms frame at speed 3 gives a rotationStep of 3.
    rotationStep = ((int)frameTime * autoRotateSpeed) / 50;
  }

  /**
   * Copies blocks from the panorama copy in the buffer into the view area, placing each block by
   * the warp tables.
   */
  private void renderStrips(Graphics g, int draftMode, int step, boolean tablesReady) {
    int y;
    // Vertical strip height grows with how little vertical slack the image has over the view; with
    // none, one strip spans the view.
    int yStep = (step * imageHeight) / Math.max(imageHeight - viewHeight, 1);
    int endX;
    int srcY;

    for (int x = 0; x < viewWidth; x += endX) {
      // The strip width is the column's run length or step, whichever is larger.
      if (runLengths[x] > step)
        endX = runLengths[x];
      else
        endX = step;

      for (y = 0; y < viewHeight; y += yStep) {
        int srcX = offsetX + xOffsets[x][offsetY + y];
               srcY = (imageHeight / 2) - yOffsets[x][offsetY + y];

        // A single wrap is enough because offsetX is in range and the table shifts are smaller
        // than the image.
        if (srcX >= imageWidth)
          srcX -= imageWidth;
        else if (srcX < 0)
          srcX += imageWidth;

        // copyArea takes a relative shift, so subtracting srcX + panelWidth lands the block at
        // view column x. The last strip is cut at panelWidth.
        if ((x + endX) < panelWidth)
          bufferGraphics.copyArea(srcX + panelWidth, srcY, endX, yStep, (x - srcX - panelWidth), (y - srcY));
        else
          bufferGraphics.copyArea(srcX + panelWidth, srcY, panelWidth - x, yStep, (x - srcX - panelWidth), (y - srcY));
      }
    }
  }

  /**
   * For each run of columns, this scales the source rows between the view's top and bottom warp
   * entries to the full panel height. The vertical stretch therefore varies by column, while the
   * width stays runLengths[x].
   */
  public void drawSlices(Graphics g, int draftMode, int start, boolean tablesReady) {
    int srcY;

    for (int x = start; x < viewWidth; x += runLengths[x]) {
      int srcX = offsetX + xOffsets[x][offsetY + viewHeight];
             srcY = (imageHeight / 2) - yOffsets[x][offsetY + viewHeight];

      if (srcX >= imageWidth)
        srcX -= imageWidth;
      else if (srcX < 0)
        srcX += imageWidth;

      bufferGraphics.drawImage(buffer, x, 0, x + runLengths[x], panelHeight, srcX + panelWidth, (imageHeight / 2) - yOffsets[x][offsetY], (srcX + runLengths[x]) + panelWidth, srcY, this);
    }
  }

  /**
   * The press point is kept so that mouseUp can tell a click from a drag.
   */
  public boolean mouseDown(Event evt, int x, int y) {
    dragging = true;
    lastX = x;
    pressX = x;
    lastY = y;
    pressY = y;
    dragDeltaY = 0;
    dragDeltaX = 0;
    updateHoverArea(x, y);

    return true;
  }

  public boolean mouseUp(Event evt, int x, int y) {
    // A click without movement toggles rotation, and only if auto-rotate was configured.
    if (pressX == x && pressY == y && autoRotateEnabled) {
      rotating = !rotating;
    }

    dragging = false;
    drawStep = 1;
    dragDeltaY = 0;
    dragDeltaX = 0;
    updateHoverArea(x, y);

    // A click on a hot spot follows its link.
    if (pressX == x && pressY == y && hoveredArea != -1)
      openLink(areaHrefs[hoveredArea]);

    return false;
  }

  /**
   * href is resolved against the page and opened in the same frame; a malformed URL is reported on
   * the status bar.
   */
  private void openLink(String href) {
    try {
      URL url = new URL(getDocumentBase(), href);
      getAppletContext().showDocument(url, "_self");
    } catch (MalformedURLException e) {
      getAppletContext().showStatus("Bad URL: " + href);
    }
  }

  /**
   * The deltas add up to the current position minus the press point.
   */
  public boolean mouseDrag(Event evt, int x, int y) {
    if (x != lastX)
      dragDeltaX += x - lastX;

    if (y != lastY)
      dragDeltaY += y - lastY;

    lastX = x;
    lastY = y;

    return true;
  }

  public boolean mouseMove(Event evt, int x, int y) {
    updateHoverArea(x, y);

    return true;
  }

  public void centerView() {
    offsetX = imageWidth / 2;
    offsetY = (imageHeight / 2) - (viewHeight / 2);
  }

  private void panVertical(int dy) {
    // A move that would leave [0, imageHeight - viewHeight) is dropped whole rather than clamped.
    if (offsetY + dy >= 0 && offsetY + dy < imageHeight - viewHeight)
      offsetY += dy;
  }

  private void panHorizontal(int dx) {
    // Only one wrap is applied, so |dx| must be under imageWidth.
    offsetX += dx;

    if (offsetX < 0)
      offsetX += imageWidth;
    else if (offsetX >= imageWidth)
      offsetX -= imageWidth;
  }

  public int getOffsetX() {
    return offsetX;
  }

  /**
   * Re-reads the host page line by line and joins, without newlines, the text of the MAP element
   * whose NAME matches case-insensitively. It then parses each AREA tag in that text.
   */
  private void loadImageMap(String map) {
    String line = "";
    String mapName = map.toUpperCase();
    String text = "";
    boolean append = false;

    try {
      InputStream in = getDocumentBase().openStream();
      mapReader = new DataInputStream(new BufferedInputStream(in));

      for (line = mapReader.readLine(); line != null; line = mapReader.readLine()) {
        if (line.toUpperCase().indexOf("<MAP") != -1) {
          if (line.toUpperCase().indexOf("NAME=\"" + mapName + "\"") != -1) {
            append = true;
            text = line;
          }
        } else {
          if (append)
            text += line;
        }

        // This is checked after appending, so the closing line is kept in the text.
        if (line.toUpperCase().indexOf("</MAP") != -1) {
          append = false;
        }
      }
      mapReader.close();
    } catch (IOException e) {
      System.out.println("IO Error: " + e.getMessage());
    }

    if (text.length() <= 0)
      return;

    String areaTag = "<AREA";

    // Each pass finds the next <AREA, parses up to its closing >, then drops the text before that
    // point; the loop ends when indexOf returns -1, making index smaller than the tag length.
    for (int index = text.toUpperCase().indexOf(areaTag) + areaTag.length(); index >= areaTag.length(); index = text.toUpperCase().indexOf(areaTag) + areaTag.length()) {
      int endTag = text.indexOf(">", index);
      String area = text.substring(index, endTag);

      // An empty tag body is skipped and does not take an area number.
      if (endTag > index)
        parseArea(area, areaCount++);

      text = text.substring(index);
    }
  }

  /**
   * An unknown or missing shape leaves polygon null. The area still stores its alt and href, but
   * updateHoverArea never matches it.
   */
  private void parseArea(String tag, int whichArea) {
    String coordinatesString;
    String shape;
    String alt;
    String href;
    Polygon polygon = null;
    coordinatesString = "";
    shape = "";
    alt = "";
    href = "";

    if (tag.length() > 0) {
      coordinatesString = extractAttribute(tag, "COORDS");
      shape = extractAttribute(tag, "SHAPE").toUpperCase();
      alt = extractAttribute(tag, "ALT");
      href = extractAttribute(tag, "HREF");

      if (shape.equals("RECT")) {
        polygon = buildRectPolygon(coordinatesString);
      } else if (shape.equals("POLYGON") || shape.equals("POLY")) {
        polygon = buildPolygon(coordinatesString);
      } else if (shape.equals("CIRCLE")) {
        polygon = buildCirclePolygon(coordinatesString);
      }
    }

    // The area arrays start at maxAreas and double when full.
    if (whichArea == areaShapes.length) {
      areaShapes = Arrays.copyOf(areaShapes, 2 * whichArea);
      areaAltTexts = Arrays.copyOf(areaAltTexts, 2 * whichArea);
      areaHrefs = Arrays.copyOf(areaHrefs, 2 * whichArea);
    }

    areaShapes[whichArea] = polygon;
    areaAltTexts[whichArea] = alt;
    areaHrefs[whichArea] = href;
  }

  private String extractAttribute(String text, String attr) {
    // If the attribute is missing, indexOf gives -1, so start is one less than the prefix length
    // and "" is returned. For example, ALT="Door" yields Door. Only double-quoted values are
    // found.
    int start = text.toUpperCase().indexOf(attr.toUpperCase() + "=\"") + (attr + "=\"").length();
    String value = "";

    if (start >= (attr + "=\"").length())
      value = text.substring(start, text.indexOf("\"", start));

    return value;
  }

  /**
   * Coordinates x1,y1,x2,y2 give the corners (x1,y1), (x2,y1), (x2,y2) and (x1,y2). The local
   * arrays shadow the fields, and this. reads the parsed values.
   */
  private Polygon buildRectPolygon(String coords) {
    int[] xPoints = new int[4];
    int[] yPoints = new int[4];
    parseCoordinates(coords);
    xPoints[0] = this.xPoints[0];
    xPoints[1] = this.xPoints[1];
    xPoints[2] = xPoints[1];
    xPoints[3] = xPoints[0];
    yPoints[0] = this.yPoints[0];
    yPoints[1] = this.yPoints[0];
    yPoints[2] = this.yPoints[1];
    yPoints[3] = yPoints[2];

    return new Polygon(xPoints, yPoints, 4);
  }

  private Polygon buildCirclePolygon(String coords) {
    // The appended ",0" lets radius be read as the x of a second pair.
    String coordinates = coords + ",0";
    int[] xPoints = new int[8];
    int[] yPoints = new int[8];
    parseCoordinates(coordinates);
    int centerX = this.xPoints[0];
    int centerY = this.yPoints[0];
    int radius = this.xPoints[1];

    // The circle is approximated by an octagon, with vertices 45 degrees apart.
    for (int i = 0; i < xPoints.length; i++) {
      xPoints[i] = centerX + (int)(radius * Math.cos((6.2831852 * i) / xPoints.length));
      yPoints[i] = centerY + (int)(radius * Math.sin((6.2831852 * i) / xPoints.length));
    }

    return new Polygon(xPoints, yPoints, xPoints.length);
  }

  private Polygon buildPolygon(String coords) {
    parseCoordinates(coords);

    return new Polygon(xPoints, yPoints, pointCount);
  }

  /**
   * Reads comma-separated x,y pairs; the appended comma gives the last number a delimiter. For
   * example, "10,20,30,40" yields (10,20) and (30,40), with pointCount 2.
   */
  private void parseCoordinates(String coords) {
    String coordinates = coords + ",";
    int delim = coordinates.indexOf(',');
    pointCount = 0;

    while (delim != -1) {
      xPoints[pointCount] = Integer.parseInt(coordinates.substring(0, delim));
      coordinates = coordinates.substring(delim + 1).trim();
      delim = coordinates.indexOf(',');
      yPoints[pointCount++] = Integer.parseInt(coordinates.substring(0, delim));
      coordinates = coordinates.substring(delim + 1).trim();
      delim = coordinates.indexOf(',');
    }
  }

  private void updateHoverArea(int x, int y) {
    // While dragging, the move cursor shows and no hot spot is active.
    if (dragging) {
      if (!fallbackDrawing)
        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
      hoveredArea = -1;

      return;
    }

    // A drag released outside the view is over no area, and outside the warp tables.
    if (x < 0 || y < 0 || x >= viewWidth || y >= viewHeight) {
      if (!fallbackDrawing)
        setCursor(Cursor.getDefaultCursor());
      hoveredArea = -1;

      return;
    }

    // Maps the screen point through the warp tables to a panorama pixel, as renderStrips does, and
    // then the first area containing it wins.
    int srcX = offsetX + xOffsets[x][offsetY + y];
    int srcY = (imageHeight / 2) - yOffsets[x][offsetY + y];

    if (srcX >= imageWidth)
      srcX -= imageWidth;
    else if (srcX < 0)
      srcX += imageWidth;

    for (int areaNum = 0; areaNum < areaCount; areaNum++) {
      if (areaShapes[areaNum] != null && areaShapes[areaNum].inside(srcX, srcY)) {
        if (!fallbackDrawing)
          setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        hoveredArea = areaNum;
        repaint();

        return;
      }
    }

    if (!fallbackDrawing)
      setCursor(Cursor.getDefaultCursor());

    // A repaint is requested when leaving a hot spot so its tooltip disappears.
    if (hoveredArea != -1)
      repaint();

    hoveredArea = -1;
  }

  /**
   * Wraps the text into lines no wider than two thirds of the panel. It draws each line on a
   * highlighted band starting at (20, 20) and moving down, then outlines the whole box.
   */
  private void drawTooltip(String tip) {
    int padding = 1;
    int maxWidth = 2 * panelWidth / 3;
    int mapTextHeight = fontMetrics.getAscent();
    int mapTextDescent = fontMetrics.getHeight() - fontMetrics.getAscent();
    int fontHeight = mapTextHeight + mapTextDescent + padding + padding;
    int boxWidth = 0;
    int boxHeight = mapTextDescent;
    int boundsX = 0;
    int boundsY = panelHeight + 1;
    int y = 20;
    int x = 20;
    int w = 0;
    String leftOver = "";

    for (String string = tip; !string.equals(""); string = leftOver) {
      int strWidth = fontMetrics.stringWidth(string);
      int strLen = string.length();
      leftOver = "";

      if (strWidth > maxWidth) {
        // The cut point is estimated by width in proportion. For example, 90 characters measuring
        // 300 pixels against a 200 pixel limit cut at 60 characters, and the cut then backs up to
        // the last space.
        int truncatedLength = strLen * maxWidth / strWidth;
        String truncatedText = string.substring(0, truncatedLength);
        int lastSpace = truncatedText.lastIndexOf(' ');
        // No space to wrap at: break inside the word so the loop advances
        if (lastSpace < 0)
          lastSpace = Math.max(truncatedLength - 1, 0);
        leftOver = string.substring(lastSpace + 1, string.length());
        string = string.substring(0, lastSpace + 1);
      }

      int rawWidth = fontMetrics.stringWidth(string);
      // The line width adds the text descent and padding on both sides as margins.
      w = rawWidth + mapTextDescent + mapTextDescent + padding + padding;

      if (w > boxWidth)
        boxWidth = w;

      boxHeight += mapTextDescent;
      boxHeight += mapTextHeight;
      boundsX = x;

      if (y < boundsY)
        boundsY = y;

      bufferGraphics.setColor(highlightColor);
      bufferGraphics.fillRect(x, y, boxWidth, fontHeight);
      bufferGraphics.setColor(Color.black);
      bufferGraphics.drawString(string, x + mapTextDescent + padding, y + mapTextHeight + padding);
      y += mapTextDescent;
      y += mapTextHeight;
    }

    bufferGraphics.drawRect(boundsX, boundsY, boxWidth, boxHeight);
  }
}
