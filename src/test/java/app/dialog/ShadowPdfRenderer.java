/*
 * The renderer shadow loads the whole PDF into one PDDocument when it is constructed. Each page
 * shadow reaches that same document through Shadow.extract on the renderer given to its
 * constructor, so pages only work while the renderer is open. Page sizes come from the page's crop
 * box in PDF points, truncated to ints.
 */
package app.dialog;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Test support: stands in for the host's part of android.graphics.pdf.PdfRenderer, whose native
 * PDF engine Robolectric lacks (its constructor throws). Hands the document on to PDFBox: page
 * count, page sizes in points, and rendering a page scaled to fill the bitmap.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * The real PdfRenderer this shadow is attached to; it is passed to the Page constructor so the
     * page shadow can find this shadow's document.
     */
    @RealObject private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private PDDocument document;

    /** Reads the document; the renderer owns input and closes it with itself, as the host's does. */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // Reads every byte from the descriptor's current position into memory, then parses them
        // with PDFBox.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Calls the Page constructor reflectively with this renderer and the index; Robolectric
        // routes that call to ShadowPage.__constructor__.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        // Closes the PDFBox document first, then the descriptor kept from the constructor.
        document.close();
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        private PDRectangle box() {
            return document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            int w = destination.getWidth(), h = destination.getHeight();
            // The scale is the bitmap width over the crop-box width in points. A 612-point-wide
            // page drawn into a 1224-pixel bitmap renders at scale 2.0, which is 144 dpi against
            // PDFBox's 72 dpi at scale 1.
            BufferedImage image = new PDFRenderer(document).renderImage(index, w / box().getWidth());
            // Clamps to the smaller of the bitmap and the rendered image, so getRGB and setPixels
            // stay inside both when their aspect ratios differ. The clip, matrix and mode are not
            // used: the page is always copied from the top-left corner.
            w = Math.min(w, image.getWidth());
            h = Math.min(h, image.getHeight());
            destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        }

        /**
         * Nothing to release here, because the document belongs to the renderer.
         */
        @Implementation
        protected void close() {
        }
    }
}
