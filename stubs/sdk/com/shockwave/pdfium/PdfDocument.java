// Stand-in for com.shockwave.pdfium.PdfDocument (PdfiumAndroid, native): only its nested types the app sees.
package com.shockwave.pdfium;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {
    /** What the stand-in PDFView knows of a loaded document. */
    public static class Meta {
        public final int pageCount;

        public Meta(int pageCount) {
            this.pageCount = pageCount;
        }
    }

    /** One entry of a document outline. */
    public static class Bookmark {
        private final List<Bookmark> children = new ArrayList<Bookmark>();

        public boolean hasChildren() {
            return !children.isEmpty();
        }

        public List<Bookmark> getChildren() {
            return children;
        }
    }
}
