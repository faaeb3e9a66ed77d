/*
 * Sends an existing PDF file to the platform print framework. print looks up the PrintManager and
 * registers this adapter as the document source. The framework then calls onLayout, which reports
 * a document named after the file with an unknown page count. It next calls onWrite, which copies
 * the file's bytes unchanged to the destination descriptor and reports every page as written,
 * whatever ranges were asked for.
 */
package com.alsaro.util;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.alsaro.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfPrintAdapter extends PrintDocumentAdapter {
    private final Context context;
    private final File file;
    private final String jobName;

    public PdfPrintAdapter(Context context, File file, String jobName) {
        this.context = context;
        this.file = file;
        this.jobName = jobName;
    }

    /**
     * Returns false only when the print service is unavailable; true means the job was handed to
     * the framework, not that it printed.
     */
    public boolean print() {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if(printManager == null) {
            AppLog.errorFor(this, "PrintManager is null");
            return false;
        }

        printManager.print(jobName, this, null);
        return true;
    }

    @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled() ) {
            callback.onLayoutCancelled();
            return;
        }

        PrintDocumentInfo info = new PrintDocumentInfo
                .Builder(file.getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build();

        // true reports that the layout changed, so the framework goes on to request a write.
        callback.onLayoutFinished(info, true);
    }

    @Override public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback ) {
        try (InputStream input = new FileInputStream(file);
             OutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
            // Copies in 100000-byte chunks until read returns -1; a 250000-byte file takes reads
            // of 100000, 100000 and 50000 bytes.
            byte[] buf = new byte[100000];
            int bytesRead;

            while ((bytesRead = input.read(buf)) != -1) {
                output.write(buf, 0, bytesRead);
            }

            // The output is closed before success is reported, so the destination holds all of the
            // bytes by the time the framework reads it.
            input.close();
            output.close();

            if(callback != null){
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        } catch (Exception e) {
            // Any failure, including a missing file, is logged and passed to onWriteFailed as the
            // exception text.
            AppLog.errorFor(this, "Failed to write pdffile to printer stream", e);
            if(callback != null) {
                callback.onWriteFailed(e.toString());
            }
        }
    }
}
