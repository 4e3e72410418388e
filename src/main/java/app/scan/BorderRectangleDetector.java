/*
 * Finds four corner points of a black shape in a BitImage. The constructor places a small start
 * box around a point, by default 10 pixels around the image center, and throws NotFoundException
 * if it does not fit. detect grows that box side by side until every side has met black and then
 * rests on a clear line, searches each corner of the box along short diagonals for the nearest
 * black pixel, and passes the four points to offsetCorners, which shifts each by one pixel. A side
 * reaching the image edge or a corner without black ends in NotFoundException.
 */
package app.scan;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import imaging.BitImage;

public final class BorderRectangleDetector {
    private final BitImage bitMatrix;
    private final int countY;
    private final int countX;
    private final int halfHeight;
    private final int halfWidth;
    private final int centerX;
    private final int centerY;

    public BorderRectangleDetector(BitImage image) throws NotFoundException {
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    /**
     * detect passes the points found from the bottom-right, bottom-left, top-right and top-left
     * corners as a, b, c and d, and the result lists them in the order d, b, c, a. Which one-pixel
     * shift each point gets depends on whether a's x lies left of half the width: with width 100
     * and a at x 40, the first set applies.
     */
    private ResultPoint[] offsetCorners(ResultPoint a, ResultPoint b, ResultPoint c, ResultPoint d) {
        float left = a.getX();
        float top = a.getY();
        float right = b.getX();
        float bottom = b.getY();
        float topEnd = c.getX();
        float bottomEnd = c.getY();
        float rightEnd = d.getX();
        float leftEnd = d.getY();

        if (left < (float) this.countX / 2.0F) {
            return new ResultPoint[]{
                    new ResultPoint(rightEnd - 1.0F, leftEnd + 1.0F),
                    new ResultPoint(right + 1.0F, bottom + 1.0F),
                    new ResultPoint(topEnd - 1.0F, bottomEnd - 1.0F),
                    new ResultPoint(left + 1.0F, top - 1.0F)};
        } else {
            return new ResultPoint[]{
                    new ResultPoint(rightEnd + 1.0F, leftEnd + 1.0F),
                    new ResultPoint(right + 1.0F, bottom - 1.0F),
                    new ResultPoint(topEnd - 1.0F, bottomEnd + 1.0F),
                    new ResultPoint(left - 1.0F, top - 1.0F)};
        }
    }

    /**
     * Checks the inclusive range a to b on row fixed when horizontal is true, or on column fixed
     * otherwise.
     */
    private boolean containsBlack(int a, int b, int fixed, boolean horizontal) {
        if (horizontal) {
            for (int x = a; x <= b; ++x) {
                if (this.bitMatrix.get(x, fixed)) {
                    return true;
                }
            }
        } else {
            for (int y = a; y <= b; ++y) {
                if (this.bitMatrix.get(fixed, y)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Samples rounded-distance points from (p1, p2) toward (p3, p4), leaving out the end point,
     * and returns the first black one. For (10, 20) to (13, 16) the distance is 5, so five points
     * step by 0.6 in x and -0.8 in y. When the rounded distance is 0 the loop does not run and
     * null is returned.
     */
    private ResultPoint findBlackOnLine(float p1, float p2, float p3, float p4) {
        int steps = DetectorMath.round(DetectorMath.distance(p1, p2, p3, p4));
        float stepX = (p3 - p1) / (float) steps;
        float stepY = (p4 - p2) / (float) steps;

        for (int i = 0; i < steps; ++i) {
            int x = DetectorMath.round((float) i * stepX + p1);
            int y = DetectorMath.round((float) i * stepY + p2);
            if (this.bitMatrix.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }

        return null;
    }

    /**
     * Grows a box from the start area until no side touches black pixels any more,
     * then searches the black points near each corner of that box.
     */
    public ResultPoint[] detect() throws NotFoundException {
        int left = this.halfWidth;
        int right = this.centerX;
        int top = this.halfHeight;
        int bottom = this.centerY;
        boolean moved = true;
        boolean outOfBounds = false;
        boolean foundOnBorder = false;

        boolean rightBlocked = false;
        boolean bottomBlocked = false;
        boolean leftBlocked = false;
        boolean topBlocked = false;
        while (moved) {
            moved = false;

            boolean candidate = true;
            // Until this side first meets black it moves out over white lines; after that it moves
            // only while its line still holds black, so it stops on the first clear line past the
            // black. The blocked flags stay set in later rounds, where a side moves only if its
            // line has black.
            while ((candidate || !rightBlocked) && right < this.countX) {
                candidate = this.containsBlack(top, bottom, right, false);
                if (candidate) {
                    ++right;
                    rightBlocked = true;
                    moved = true;
                } else if (!rightBlocked) {
                    ++right;
                }
            }
            // A side that reaches the image edge means the shape is not enclosed, so the search
            // stops and fails.
            if (right >= this.countX) {
                outOfBounds = true;
                break;
            }

            candidate = true;

            while ((candidate || !bottomBlocked) && bottom < this.countY) {
                candidate = this.containsBlack(left, right, bottom, true);
                if (candidate) {
                    ++bottom;
                    bottomBlocked = true;
                    moved = true;
                } else if (!bottomBlocked) {
                    ++bottom;
                }
            }

            if (bottom >= this.countY) {
                outOfBounds = true;
                break;
            }

            candidate = true;

            while ((candidate || !leftBlocked) && left >= 0) {
                candidate = this.containsBlack(top, bottom, left, false);
                if (candidate) {
                    --left;
                    leftBlocked = true;
                    moved = true;
                } else if (!leftBlocked) {
                    --left;
                }
            }

            if (left < 0) {
                outOfBounds = true;
                break;
            }

            candidate = true;
            while ((candidate || !topBlocked) && top >= 0) {
                candidate = this.containsBlack(left, right, top, true);
                if (candidate) {
                    --top;
                    moved = true;
                    topBlocked = true;
                } else if (!topBlocked) {
                    --top;
                }
            }

            if (top < 0) {
                outOfBounds = true;
                break;
            }

            if (moved) {
                foundOnBorder = true;
            }
        }

        // Failing when nothing moved in any round means no side ever met black.
        if (outOfBounds || !foundOnBorder) {
            throw NotFoundException.getNotFoundInstance();
        }

        // diff, the box width, caps the diagonal length for all four corner searches.
        int diff = right - left;
        ResultPoint topRight = null;

        int leftBottomCorner;
        // Step k draws a diagonal across the bottom-left corner from (left, bottom - k) to (left +
        // k, bottom), growing until a black pixel turns up; with k 1 the distance rounds to 1, so
        // only the start point is tested.
        for (leftBottomCorner = 1; topRight == null && leftBottomCorner < diff; ++leftBottomCorner) {
            topRight = this.findBlackOnLine(left, bottom - leftBottomCorner, left + leftBottomCorner, bottom);
        }

        if (topRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint leftBottomCornerx = null;

        int leftTopCorner;
        for (leftTopCorner = 1; leftBottomCornerx == null && leftTopCorner < diff; ++leftTopCorner) {
            leftBottomCornerx = this.findBlackOnLine(left, top + leftTopCorner, left + leftTopCorner, top);
        }

        if (leftBottomCornerx == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint leftTopCornerx = null;

        int rightTopCorner;
        for (rightTopCorner = 1; leftTopCornerx == null && rightTopCorner < diff; ++rightTopCorner) {
            leftTopCornerx = this.findBlackOnLine(right, top + rightTopCorner, right - rightTopCorner, top);
        }

        if (leftTopCornerx == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint defaultCorners = null;

        for (rightTopCorner = 1; defaultCorners == null && rightTopCorner < diff; ++rightTopCorner) {
            defaultCorners = this.findBlackOnLine(right, bottom - rightTopCorner, right - rightTopCorner, bottom);
        }

        if (defaultCorners == null) {
            throw NotFoundException.getNotFoundInstance();
        } else {
            return this.offsetCorners(defaultCorners, topRight, leftTopCornerx, leftBottomCornerx);
        }
    }

    /**
     * halfsize is initSize / 2, so the default 10 gives a box from x - 5 to x + 5 and y - 5 to y +
     * 5; on a 640 by 480 image that is 315 to 325 across and 235 to 245 down.
     */
    public BorderRectangleDetector(BitImage image, int initSize, int x, int y) throws NotFoundException {
        this.bitMatrix = image;
        this.countY = image.getHeight();
        this.countX = image.getWidth();
        int halfsize = initSize / 2;
        this.halfWidth = x - halfsize;
        this.centerX = x + halfsize;
        this.halfHeight = y - halfsize;
        this.centerY = y + halfsize;
        if (this.halfHeight < 0 || this.halfWidth < 0 || this.centerY >= this.countY || this.centerX >= this.countX) {
            throw NotFoundException.getNotFoundInstance();
        }
    }
}
