/*
 * Draws a centred horizontal row of circles, one per page, with only the current page's circle
 * filled; the setters store the count or index and call invalidate so onDraw repaints from them.
 */
package com.talradex.worldsecure.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page; the current page's dot is filled, the others are outlined.
 */
public class DotPager extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount = 0;
    private int currentPage = 0;

    public DotPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        // The outline is 2 dp wide, scaled by screen density.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = 4 * getResources().getDisplayMetrics().density;
        float spacing = 4 * radius;
        // Finds the first centre so the row is centred: at density 1 the spacing is 16, so a width
        // of 100 with three pages puts centres at 34, 50 and 66.
        float x = (getWidth() - (pageCount - 1) * spacing) / 2f;
        for (int i = 0; i < pageCount; i++) {
            // A current index outside 0..pageCount-1 leaves every dot outlined.
            paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * spacing, getHeight() / 2f, radius, paint);
        }
    }
}
