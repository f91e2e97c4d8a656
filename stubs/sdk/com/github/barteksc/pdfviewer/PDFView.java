// Stand-in for com.github.barteksc.pdfviewer.PDFView (AndroidPdfViewer, which renders through native Pdfium).
// A plain view: load() reads the file, counts its page objects ("/Type /Page"), reports the count to the
// OnLoadCompleteListener and the shown page to the OnPageChangeListener. It draws "page / count" in place of
// the page image; a fling (when swipe is enabled) turns the page. Outlines are not read.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private PdfDocument.Meta meta;
    private int pageCount;
    private int currentPage;
    private boolean swipeEnabled;
    private boolean swipeHorizontal;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(48);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (!swipeEnabled || meta == null) {
                    return false;
                }
                int next = (swipeHorizontal ? vx : vy) < 0 ? currentPage + 1 : currentPage - 1;
                if (next >= 0 && next < pageCount) {
                    showPage(next);
                }
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public PdfDocument.Meta getDocumentMeta() {
        return meta;
    }

    /**
     * This stub always returns an empty list, unlike the library, which returns the document's
     * bookmarks.
     */
    public List<PdfDocument.Bookmark> getTableOfContents() {
        return new ArrayList<PdfDocument.Bookmark>();
    }

    private void showPage(int page) {
        currentPage = page;
        invalidate();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(page, pageCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (meta != null) {
            canvas.drawText((currentPage + 1) + " / " + pageCount, getWidth() / 2f, getHeight() / 2f, paint);
        }
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private boolean enableSwipe = true;
        private boolean swipeHorizontal;
        private OnPageChangeListener onPageChange;
        private OnLoadCompleteListener onLoad;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            enableSwipe = enable;
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            swipeHorizontal = horizontal;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        /** Annotations are part of the page image, which the stand-in does not draw. */
        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        /** The stand-in draws no scroll handle. */
        public Configurator scrollHandle(DefaultScrollHandle handle) {
            return this;
        }

        /**
         * The stub counts pages and calls the listeners at once on the calling thread, unlike the
         * library, which decodes the document in the background before calling onLoad. A file that
         * cannot be read here is only logged, and no listener is told.
         */
        public void load() {
            int count = 0;
            try {
                Matcher m = PAGE.matcher(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
                while (m.find()) {
                    count++;
                }
            } catch (IOException e) {
                Log.e("PDFView", "cannot read " + file, e);
                return;
            }
            meta = new PdfDocument.Meta(count);
            pageCount = count;
            swipeEnabled = enableSwipe;
            PDFView.this.swipeHorizontal = swipeHorizontal;
            onPageChangeListener = onPageChange;
            if (onLoad != null) {
                onLoad.loadComplete(count);
            }
            if (count > 0) {
                showPage(Math.max(0, Math.min(defaultPage, count - 1)));
            }
        }
    }
}
