/*
 * Shows a bitmap fitted to the screen, with a crop box over it that the user can move, resize by
 * its edges and corners, or scale with two fingers. The box is kept as four insets (cropLeft,
 * cropTop, cropRight, cropBottom) measured inward from the edges of the displayed image, plus
 * cropWidth and cropHeight, all in displayed pixels. setImage sizes the image and the first box,
 * and must run before touches or drawing mean anything. onTouchEvent and moveCrop then update the
 * insets, onDraw shades everything outside the box, and getCropRect converts the box back to
 * bitmap pixels through scale. All positions are worked out from the screen size, so the view is
 * assumed to span the whole display.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.albetra.feimaor.FeimaorApplication;

public class CustomPhotoView extends ImageView {
    private int imageWidth;
    private int imageHeight;
    /**
     * Taken from the display metrics when the view is created. The image position and the touch
     * bounds are computed from these values, not from the view's own size.
     */
    private int screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;
    private int screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;

    /**
     * The smallest width or height, in displayed pixels, that the box may shrink to.
     */
    private int minCropSize = 20;
    /**
     * Insets from the image edges to the box edges. cropWidth equals imageWidth - cropLeft -
     * cropRight, and cropHeight follows the same rule; every touch path recomputes or restores
     * these sizes.
     */
    private int cropTop;
    private int cropBottom;
    private int cropLeft;
    private int cropRight;
    private int cropWidth;
    private int cropHeight;

    /**
     * Per-gesture flags. dragging is set when the first finger goes down, resizing once an edge or
     * corner is grabbed, and moving once the whole box is being dragged. Up and cancel clear them
     * all.
     */
    private boolean dragging = false;
    private boolean resizing = false;

    /**
     * Top-left corner of the displayed image in view coordinates. Touch points are shifted by
     * these values to get positions relative to the image.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Screen-space bounds of the displayed image, used by onDraw. After setImage each draw* value
     * equals its image* counterpart, so onDraw can mix them freely.
     */
    private int imageTop;
    private int imageBottom;
    private int imageLeft;
    private int imageRight;
    private int drawTop;
    private int drawBottom;
    private int drawLeft;
    private int drawRight;

    public CustomPhotoView(Context context) {
        super(context);
    }

    public CustomPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half-transparent black (alpha 127) covers the four strips of the image that lie outside
        // the box. The top and bottom strips span the full image width, while the side strips
        // cover only the box's height, so no area is shaded twice.
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.argb(127, 0, 0, 0));
        canvas.drawRect(imageLeft, imageTop, drawRight, imageTop + cropTop, p);// 上遮罩
        canvas.drawRect(imageLeft, imageBottom - cropBottom, drawRight, imageBottom, p);// 下遮罩
        canvas.drawRect(imageLeft, imageTop + cropTop, imageLeft + cropLeft, imageBottom - cropBottom, p);// 左遮罩
        canvas.drawRect(imageRight - cropRight, drawTop + cropTop, imageRight, imageBottom - cropBottom, p);// 右遮罩
        // The box outline is then drawn as four lines along its edges.
        p.setColor(Color.rgb(53, 160, 205));
        canvas.drawLine(imageLeft + cropLeft, imageTop + cropTop, imageRight - cropRight, imageTop + cropTop, p);// 上线
        canvas.drawLine(drawLeft + cropLeft, drawBottom - cropBottom, imageRight - cropRight, drawBottom - cropBottom, p);// 下线
        canvas.drawLine(imageLeft + cropLeft, imageTop + cropTop, imageLeft + cropLeft, drawBottom - cropBottom, p);// 左线
        canvas.drawLine(imageRight - cropRight, drawTop + cropTop, imageRight - cropRight, imageBottom - cropBottom, p);// 右线
        
    }

    /**
     * Does nothing for a null bitmap. Otherwise the bitmap is shown CENTER_INSIDE, and imageWidth
     * and imageHeight are set to the size it takes on screen. A bitmap larger than the screen in
     * either direction is shrunk to fit; a smaller one keeps its own size.
     */
    public void setImage(Bitmap pic) {
        if (pic != null) {
            setScaleType(ScaleType.CENTER_INSIDE);
            setImageBitmap(pic);

            // 根据屏幕和图片大小，重新设置图片宽和高
            int widthOrg = pic.getWidth();
            int heightOrg = pic.getHeight();
            // Examples on a 1080x1920 screen. A 2160x1400 bitmap is wider than the screen, so it
            // becomes 1080x700 with scale 2.0. A 1000x4000 bitmap first becomes 1080x4320, which
            // is too tall, so it is recomputed as 480x1920 with scale 4000/1920, about 2.08.
            if (widthOrg > screenWidth || heightOrg > screenHeight) { // 若图片尺寸大于屏幕尺寸，缩小到能够显示完整的大小
                // 按宽缩放
                imageWidth = screenWidth;
                imageHeight = (int) (((float) screenWidth / widthOrg) * heightOrg);

                // Bitmap pixels per displayed pixel; getCropRect multiplies by it. Images that fit
                // the screen are shown at 1.0.
                this.scale = ((float) widthOrg) / screenWidth;

                if (imageHeight > screenHeight) {// 按宽缩放后高也不够，则按高缩放
                    imageHeight = screenHeight;
                    imageWidth = (int) (((float) screenHeight / heightOrg) * widthOrg);

                    this.scale = ((float) heightOrg) / screenHeight;
                }

            } else {
                imageWidth = widthOrg;
                imageHeight = heightOrg;
                this.scale = 1.0F;
            }

            // 根据缩放后的图片大小，设置caijian框：使用长或宽较短者的5/7作为caijian框大小
            if (imageWidth >= imageHeight) {
                cropWidth = imageHeight * 5 / 7;
                cropHeight = imageHeight * 5 / 7;
                cropTop = imageHeight / 7;
                cropBottom = imageHeight / 7;
                cropLeft = (imageWidth - cropWidth) / 2;
                cropRight = (imageWidth - cropWidth) / 2;
            } else {
                cropWidth = imageWidth * 5 / 7;
                cropHeight = imageWidth * 5 / 7;
                cropTop = (imageHeight - cropHeight) / 2;
                cropBottom = (imageHeight - cropHeight) / 2;
                cropLeft = imageWidth / 7;
                cropRight = imageWidth / 7;
            }

            // 设置左上角位置
            offsetX = (screenWidth - imageWidth) / 2;
            offsetY = (screenHeight - imageHeight) / 2;

            imageLeft = (screenWidth - imageWidth) / 2;
            imageTop = (screenHeight - imageHeight) / 2;
            imageRight = imageLeft + imageWidth;
            drawLeft = imageLeft;
            drawTop = imageTop;
            drawRight = imageRight;
            // drawBottom mirrors imageTop from the bottom of the screen: 1920 - 610 = 1310, which
            // equals imageTop + imageHeight when the leftover height divides evenly.
            drawBottom = screenHeight - imageTop;
            imageBottom = drawBottom;

            // Redraws so that onDraw shows the new box.
            invalidate();
        }
    }

    /**
     * The previous touch point in image coordinates. moveCrop moves the box by the difference from
     * this point.
     */
    private float lastX = 0;
    private float lastY = 0;
    private int touchMode = 0; // 0: 未确定, 1-8: 拖动的角或边
    /**
     * Finger spacing at the previous zoom step. Each zoom move resizes the box by the change since
     * then.
     */
    private float lastSpan = 0;
    private boolean zooming = false;

    /**
     * Distance between the first two pointers. Callers check for at least two pointers first,
     * because reading pointer index 1 with only one pointer fails.
     */
    private static float spacing(MotionEvent event) {  
        double x = event.getX(0) - event.getX(1);  
        double y = event.getY(0) - event.getY(1);  
        return (float)Math.sqrt(x * x + y * y);  
    }  
    
    private boolean moving = false;
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        // Touches outside the displayed image's horizontal or vertical bounds are consumed and
        // ignored, so they change no state.
        if (x < (screenWidth - imageWidth) / 2 || x > (screenWidth - imageWidth) / 2 + imageWidth) {
            return true;
        }

        if (y < (screenHeight - imageHeight) / 2 || y > (screenHeight - imageHeight) / 2 + imageHeight) {
            return true;
        }

        // From here on, x and y are relative to the image's top-left corner, the same frame as the
        // crop insets.
        x -= offsetX;
        y -= offsetY;

        // A new gesture starts undecided. Setting touchMode to 0 lets the first move outside the
        // box choose an edge or corner.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            resizing = false;
            dragging = true;
            moving = false;
            lastX = x;
            lastY = y;
            touchMode = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
            // Up, cancel, or the second finger lifting ends every mode, including zoom.
            resizing = false;
            dragging = false;
            moving = false;
            zooming = false;
        } else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            // getAction() is compared without masking out the pointer index, so only the second
            // finger's down event starts a zoom. The starting spacing is recorded here.
            if (event.getPointerCount() >= 2) { 
                zooming = true;
                lastSpan = spacing(event);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE
                && dragging) {
            // The touch lies outside the box, in the shaded margin. Unless the box is already
            // being moved, this grabs an edge or corner; once the box is moving, it follows the
            // finger even out here.
            if (x < cropLeft || x > imageWidth - cropRight || y < cropTop
                    || y > imageHeight - cropBottom) {
                if (!moving) {
                    resizing = true;
                    // The region is chosen only on the first such move of a gesture and kept until
                    // the finger lifts. Corners are tested before the side strips. For example,
                    // with cropLeft 290 and cropTop 100, a touch at (10, 50) is left of and above
                    // the box, so it selects mode 1, the top-left corner.
                    if (touchMode <= 0) {
                        if (x < cropLeft && y < cropTop) {
                            touchMode = 1;
                        } else if (x > cropLeft + cropWidth && y < cropTop) {
                            touchMode = 2;
                        } else if (x < cropLeft && y > cropTop + cropHeight) {
                            touchMode = 3;
                        } else if (x > cropLeft + cropWidth
                                && y > cropTop + cropHeight) {
                            touchMode = 4;
                        } else if (y < cropTop) {
                            touchMode = 5;
                        } else if (y > cropTop + cropHeight) {
                            touchMode = 6;
                        } else if (x < cropLeft) {
                            touchMode = 7;
                        } else if (x > cropLeft + cropWidth) {
                            touchMode = 8;
                        }
                    }

                    // The grabbed edges jump to the finger. Right and bottom are stored as
                    // distances from the far image edge; for example, x = 900 on a 1080-wide image
                    // gives cropRight 180.
                    if (touchMode == 1) { // to LT
                        cropLeft = (int) x;
                        cropTop = (int) y;
                    } else if (touchMode == 2) { // to RT
                        cropRight = (int) (imageWidth - x);
                        cropTop = (int) y;
                    } else if (touchMode == 3) { // to LB
                        cropLeft = (int) x;
                        cropBottom = (int) (imageHeight - y);
                    } else if (touchMode == 4) { // to RB
                        cropRight = (int) (imageWidth - x);
                        cropBottom = (int) (imageHeight - y);
                    } else if (touchMode == 5) { // to Top
                        cropTop = (int) y;
                    } else if (touchMode == 6) { // to Bottom
                        cropBottom = (int) (imageHeight - y);
                    } else if (touchMode == 7) { // to Left
                        cropLeft = (int) x;
                    } else if (touchMode == 8) { // to Right
                        cropRight = (int) (imageWidth - x);
                    }

                    // If the new size falls to minCropSize or below, it is held at minCropSize by
                    // pushing the opposite edge. If that edge would pass the image border, it is
                    // pinned there and the grabbed edge is pushed back instead.
                    cropWidth = imageWidth - cropLeft - cropRight;
                    cropHeight = imageHeight - cropTop - cropBottom;

                    // Example with imageWidth 1080: grabbing the left edge (mode 7) with cropLeft
                    // 1070 and cropRight 0 gives a width of 10. The width becomes 20 and cropRight
                    // would be -10, so cropRight is set to 0 and cropLeft to 1060.
                    if (cropWidth <= minCropSize) {
                        cropWidth = minCropSize;
                        if (touchMode == 7 || touchMode == 1 || touchMode == 3) {
                            cropRight = imageWidth - cropWidth - cropLeft;
                            if (cropRight <= 0) {
                                cropRight = 0;
                                cropLeft = imageWidth - cropWidth - cropRight;
                            }
                        } else if (touchMode == 8 || touchMode == 2
                                || touchMode == 4) {
                            cropLeft = imageWidth - cropWidth - cropRight;
                            if (cropLeft <= 0) {
                                cropLeft = 0;
                                cropRight = imageWidth - cropWidth - cropLeft;
                            }
                        }
                    }
                    if (cropHeight <= minCropSize) {
                        cropHeight = minCropSize;
                        if (touchMode == 5 || touchMode == 1 || touchMode == 2) {
                            cropBottom = imageHeight - cropHeight - cropTop;
                            if (cropBottom <= 0) {
                                cropBottom = 0;
                                cropTop = imageHeight - cropHeight - cropBottom;
                            }
                        } else if (touchMode == 6 || touchMode == 3
                                || touchMode == 4) {
                            cropTop = imageHeight - cropHeight - cropBottom;
                            if (cropTop <= 0) {
                                cropTop = 0;
                                cropBottom = imageHeight - cropHeight - cropTop;
                            }
                        }
                    }
                } else {
                    // With moving already set, a touch in the margin still drags the whole box.
                    moveCrop(x, y);
                }
            } else if (zooming && event.getPointerCount() >= 2) {
                // 放大缩小
                float newDis = spacing(event);  
                
                // This branch is reached only while the first finger is inside the box. Each inset
                // grows or shrinks by the change in finger spacing, one displayed pixel per pixel
                // of spread, so the box changes by twice that amount in each direction. For
                // example, a spacing change from 200 to 230 gives grow 30 and a box 60 px wider
                // and taller.
                if(newDis > lastSpan){
                 // 放大
                    int grow = (int) ((newDis - lastSpan) / 1);
                    cropTop -= grow;
                    cropBottom -= grow;
                    cropLeft -= grow;
                    cropRight -= grow;
                   
                    // Insets cannot go negative, so a growing box stops at the image border.
                    if (cropTop <= 0) {
                        cropTop = 0;
                    }
                    if (cropBottom <= 0) {
                        cropBottom = 0;
                    }
                    if (cropLeft <= 0) {
                        cropLeft = 0;
                    }
                    if (cropRight <= 0) {
                        cropRight = 0;
                    }
                    cropWidth = imageWidth- cropLeft-cropRight;
                    cropHeight = imageHeight- cropTop-cropBottom;
                    
                    if (cropWidth >= imageWidth) {
                        cropLeft = 0;
                        cropRight = 0;
                        cropWidth = imageWidth;
                    }
                    if (cropHeight >= imageHeight) {
                        cropTop = 0;
                        cropBottom = 0;
                        cropHeight = imageHeight;
                    }
                   
                } else {
                    // 缩小
                    int fall = (int) ((lastSpan - newDis) / 1);
                    
                    // Shrinking moves every edge inward. An inset that reaches the full image size
                    // is cut back to leave minCropSize, and the minimum-size rule below then
                    // decides the final box. Example with imageWidth 500: cropLeft 240 and
                    // cropRight 250 give a width of 10, so the width becomes 20 and cropRight 240.
                    cropTop += fall;
                    cropBottom += fall;
                    cropLeft += fall;
                    cropRight += fall;
                    if (cropTop >= imageHeight) {
                        cropTop = imageHeight - minCropSize;
                    }
                    if (cropBottom >= imageHeight) {
                        cropBottom = imageHeight - minCropSize;
                    }
                    if (cropLeft >= imageWidth) {
                        cropLeft = imageWidth - minCropSize;
                    }
                    if (cropRight >= imageWidth) {
                        cropRight = imageWidth - minCropSize;
                    }
                    cropWidth = imageWidth- cropLeft-cropRight;
                    cropHeight = imageHeight- cropTop-cropBottom;
                    
                    // The right and bottom insets are adjusted first to keep the minimum size; the
                    // left and top give way if those would go below 0.
                    if (cropWidth <= minCropSize) {
                        cropWidth = minCropSize;
                        cropRight = imageWidth - cropWidth - cropLeft;
                        if (cropRight < 0) {
                            cropRight = 0;
                            cropLeft = imageWidth - cropWidth;
                        }
                    }
                    
                    if (cropHeight <= minCropSize) {
                        cropHeight = minCropSize;
                        cropBottom = imageHeight - cropHeight - cropTop;
                        if (cropBottom < 0) {
                            cropBottom = 0;
                            cropTop = imageHeight - cropHeight;
                        }
                    }
                }
                
                // Storing the spacing makes the next move act only on any further change.
                lastSpan = newDis;
                invalidate();
            } else if(moving){
                // The finger is inside the box while a move is under way, so the box keeps being
                // dragged.
                moveCrop(x, y);
            } else if (resizing) {
                // 继续拖动已选中的边或角，不超出图片范围
                if (touchMode == 5) { // to Top
                    if (minCropSize + y <= imageHeight) {
                        cropTop = (int) y;
                    } else {
                        cropTop = imageHeight - minCropSize;
                    }
                } else if (touchMode == 6) { // to Bottom
                    // For the bottom and right edges, the finger is near the opposite image border
                    // when y or x is at most minCropSize. The edge is then held minCropSize away
                    // from that border.
                    if (minCropSize - y >= 0) {
                        cropBottom = imageHeight - minCropSize;
                    } else {
                        cropBottom = (int) (imageHeight - y);
                    }
                } else if (touchMode == 7) { // to Left
                    if (minCropSize + x <= imageWidth) {
                        cropLeft = (int) x;
                    } else {
                        cropLeft = imageWidth - minCropSize;
                    }
                } else if (touchMode == 8) { // to Right
                    if (minCropSize - x >= 0) {
                        cropRight = imageWidth - minCropSize;
                    } else {
                        cropRight = (int) (imageWidth - x);
                    }
                } else if (touchMode == 1) { // to LT
                    if (minCropSize + x <= imageWidth) {
                        cropLeft = (int) x;
                    } else {
                        cropLeft = imageWidth - minCropSize;
                    }
                    if (minCropSize + y <= imageHeight) {
                        cropTop = (int) y;
                    } else {
                        cropTop = imageHeight - minCropSize;
                    }
                } else if (touchMode == 2) { // to RT
                    if (minCropSize - x >= 0) {
                        cropRight = imageWidth - minCropSize;
                    } else {
                        cropRight = (int) (imageWidth - x);
                    }
                    if (minCropSize + y <= imageHeight) {
                        cropTop = (int) y;
                    } else {
                        cropTop = imageHeight - minCropSize;
                    }
                } else if (touchMode == 3) { // to LB
                    if (minCropSize + x <= imageWidth) {
                        cropLeft = (int) x;
                    } else {
                        cropLeft = imageWidth - minCropSize;
                    }
                    if (minCropSize - y >= 0) {
                        cropBottom = imageHeight - minCropSize;
                    } else {
                        cropBottom = (int) (imageHeight - y);
                    }
                } else if (touchMode == 4) { // to RB
                    if (minCropSize - x >= 0) {
                        cropRight = imageWidth - minCropSize;
                    } else {
                        cropRight = (int) (imageWidth - x);
                    }
                    if (minCropSize - y >= 0) {
                        cropBottom = imageHeight - minCropSize;
                    } else {
                        cropBottom = (int) (imageHeight - y);
                    }
                }

                // Applies the same minimum-size rule as above by pushing the opposite edge.
                // Example with imageWidth 500 and cropLeft 100: dragging the right edge (mode 8)
                // to x = 110 gives cropRight 390 and a width of 10, so the width becomes 20 and
                // cropLeft 90.
                cropWidth = imageWidth - cropLeft - cropRight;
                cropHeight = imageHeight - cropTop - cropBottom;

                if (cropWidth <= minCropSize) {
                    cropWidth = minCropSize;
                    if (touchMode == 7 || touchMode == 1 || touchMode == 3) {
                        cropRight = imageWidth - cropWidth - cropLeft;
                    } else if (touchMode == 8 || touchMode == 2
                            || touchMode == 4) {
                        cropLeft = imageWidth - cropWidth - cropRight;
                    }
                }
                if (cropHeight <= minCropSize) {
                    cropHeight = minCropSize;
                    if (touchMode == 5 || touchMode == 1 || touchMode == 2) {
                        cropBottom = imageHeight - cropHeight - cropTop;
                    } else if (touchMode == 6 || touchMode == 3
                            || touchMode == 4) {
                        cropTop = imageHeight - cropHeight - cropBottom;
                    }
                }
            } else {
                // This is the first move inside the box with no edge grabbed, so the whole gesture
                // becomes a move.
                moving = true;
                moveCrop(x, y);
            }
            // Every handled move records the point, so the next move is measured from it.
            lastX = x;
            lastY = y;
            invalidate();
        }

        // Returning true keeps this view receiving the rest of each gesture, even for touches that
        // changed nothing.
        return true;
    }

    /**
     * 移动caijian框到指定位置，位置需要根据图片位置确定
     * 
     * @param x 当前触摸点相对图片的X
     * @param y 当前触摸点相对图片的Y
     */
    private void moveCrop(float x, float y) {
        // Moves the box by the finger's change since lastX and lastY while keeping cropWidth and
        // cropHeight. The inset on the side moved toward shrinks and stops at 0, and the opposite
        // inset is recomputed from the fixed size. Example: a 15 px move left with cropLeft 10
        // gives -5, which is clamped to 0, and cropRight becomes imageWidth - cropWidth, so the
        // box halts at the left border.
        if (x - lastX < 0 && y - lastY < 0) { // left up
            int move = (int) (lastY - y);
            cropTop = cropTop - move;
            if (cropTop <= 0) {
                cropTop = 0;
            }
            cropBottom = imageHeight - cropHeight - cropTop;

            move = (int) (lastX - x);
            cropLeft = cropLeft - move;
            if (cropLeft <= 0) {
                cropLeft = 0;
            }
            cropRight = imageWidth - cropWidth - cropLeft;
        } else if (x - lastX > 0 && y - lastY < 0) { // right up
            int move = (int) (lastY - y);
            cropTop = cropTop - move;
            if (cropTop <= 0) {
                cropTop = 0;
            }
            cropBottom = imageHeight - cropHeight - cropTop;

            move = (int) (x - lastX);
            cropRight = cropRight - move;
            if (cropRight <= 0) {
                cropRight = 0;
            }
            cropLeft = imageWidth - cropWidth - cropRight;
        } else if (x - lastX < 0 && y - lastY > 0) { // left down
            int move = (int) (lastX - x);
            cropLeft = cropLeft - move;
            if (cropLeft <= 0) {
                cropLeft = 0;
            }
            cropRight = imageWidth - cropWidth - cropLeft;

            move = (int) (y - lastY);
            cropBottom = cropBottom - move;
            if (cropBottom <= 0) {
                cropBottom = 0;
            }
            cropTop = imageHeight - cropHeight - cropBottom;
        } else if (x - lastX > 0 && y - lastY > 0) { // right down
            int move = (int) (x - lastX);
            cropRight = cropRight - move;
            if (cropRight <= 0) {
                cropRight = 0;
            }
            cropLeft = imageWidth - cropWidth - cropRight;

            move = (int) (y - lastY);
            cropBottom = cropBottom - move;
            if (cropBottom <= 0) {
                cropBottom = 0;
            }
            cropTop = imageHeight - cropHeight - cropBottom;
        } else if (y - lastY < 0) { // top
            int move = (int) (lastY - y);
            cropTop = cropTop - move;
            if (cropTop <= 0) {
                cropTop = 0;
            }
            cropBottom = imageHeight - cropHeight - cropTop;
        } else if (y - lastY > 0) { // bottom
            int move = (int) (y - lastY);
            cropBottom = cropBottom - move;
            if (cropBottom <= 0) {
                cropBottom = 0;
            }
            cropTop = imageHeight - cropHeight - cropBottom;
        } else if (x - lastX < 0) { // left
            int move = (int) (lastX - x);

            cropLeft = cropLeft - move;
            if (cropLeft <= 0) {
                cropLeft = 0;
            }
            cropRight = imageWidth - cropWidth - cropLeft;
        } else if (x - lastX > 0) { // right
            int move = (int) (x - lastX);

            cropRight = cropRight - move;
            if (cropRight <= 0) {
                cropRight = 0;
            }
            cropLeft = imageWidth - cropWidth - cropRight;
        }
    }

    /**
     * Bitmap pixels per displayed pixel, set by setImage. It stays 1.0 until an image is set.
     */
    private float scale = 1.0F;

    /**
     * 获得caijian框位置和大小
     * @return
     */
    public final int[] getCropRect() {
        // Returns {left, top, width, height} in bitmap pixels, each truncated after scaling. With
        // scale 2.0 and the first box of a 1080x700 image, this gives {580, 200, 1000, 1000}.
        return new int[] { (int)(cropLeft*scale), (int)(cropTop*scale), (int)(cropWidth*scale), (int)(cropHeight*scale) };
    }

}
