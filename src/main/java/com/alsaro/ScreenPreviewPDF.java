/*
 * Shows a received fax as zoomable PDF pages and lets the user delete, print, save or share it.
 * The fax id comes from the intent's FAX_ID extra, both on create and on each new intent. Its
 * history record fills the header, and FaxPdf.getPdf fetches the file asynchronously; each request
 * is paired with a WaitDialog that its callback dismisses. Page images are built on a background
 * thread and handed to the pager on the main thread, where any saved pager state is restored.
 * Saving goes through the system document picker and comes back in onActivityResult under request
 * code 1002.
 */
package com.alsaro;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.dialog.DialogHelper;
import app.dialog.ImageSource;
import app.dialog.PdfImageSource;
import app.dialog.WaitDialog;

import com.alsaro.faxreceive.FaxFileProvider;
import com.alsaro.faxreceive.R;
import com.alsaro.net.Response;
import com.alsaro.util.AppUtils;
import com.alsaro.util.BackgroundTask;
import com.alsaro.util.MainThreadTask;
import com.alsaro.util.PdfPrintAdapter;
import com.alsaro.view.ImageZoomPagerView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import model.FaxEntry;

@SuppressLint("UseSparseArrays")
public class ScreenPreviewPDF extends DrawerActivity
{
	/**
	 * Id of the fax on screen, set by loadFax; print, save, share and delete all reuse it.
	 */
	private String faxId = null;
	/**
	 * Set only by onRestoreInstanceState and applied in showPreview once the PDF source is in
	 * place; null when no pager state was saved.
	 */
	private Bundle viewState = null;
	ImageZoomPagerView pagerView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_faxpreview);
		pagerView = findViewById(R.id.pagerview);

		setButtonListener(R.id.deletebutton, this::onDeleteClick);
		setButtonListener(R.id.printbutton, this::onPrintClick);
		setButtonListener(R.id.savebutton, this::onSaveClick);
		setButtonListener(R.id.sharebutton, this::onShareClick);

		loadFax(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new fax rather than the one
		// the screen was first opened with.
		setIntent(intent);
		loadFax(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Null when the pager was absent at save time, since onSaveInstanceState then stores no
		// bundle.
		viewState = savedInstanceState.getBundle("PDF_VIEW");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pagerView != null)
		{
			outState.putBundle("PDF_VIEW", pagerView.saveState());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			// Result of the document picker started by launchSaveDialog; a canceled pick is
			// ignored and only RESULT_OK writes the PDF.
			case 1002:
				if(resultCode == RESULT_OK)
				{
					saveToUri(data.getData());
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void saveToUri(final Uri uri)
	{
		if(uri == null)
		{
			showToast("no output file selected");
			return;
		}
		WaitDialog waitDialog = new WaitDialog(getActivityContext(), "preparing print");
		// The PDF is fetched again rather than reused from the preview, and writePdfTo dismisses
		// the wait dialog.
		FaxPdf.getPdf(faxId, (fax) -> this.writePdfTo(waitDialog, uri, fax));
	}


	private void loadFax(final Intent intent)
	{
		this.faxId = intent.getStringExtra("FAX_ID");

		// Without a history record the screen logs and finishes, so no later step runs for an
		// unknown fax.
		FaxEntry faxRecord = AppConfig.get().faxHistory.getFax(this.faxId);
		if(faxRecord == null)
		{
			AppLog.errorFor(this, "Missing fax data for faxid "+faxId);
			finish();
			return;
		}

		setTextForView(R.id.received, formatDateShort(faxRecord.date, ""));
		setTextForView(R.id.from, AppConfig.formatPhoneNumber(faxRecord.sender));
		setTextForView(R.id.senderid, faxRecord.sender);

		// start loading the page image
		if(pagerView == null)
		{
			// The header is still filled, but with no pager there is nothing to load into, so no
			// PDF is fetched.
			return;
		}

		// The primary placeholder is shown until the PDF arrives; onFaxLoaded switches to the
		// secondary source on failure.
		pagerView.setImageSource(ImageSource.Companion.getPrimary());
		WaitDialog waitDialog = new WaitDialog(getActivityContext(), "loading");
		FaxPdf.getPdf(faxId, (fax) -> this.onFaxLoaded(waitDialog, fax));
	}

	private void finishOnDismiss(final int result)
	{
		getActivityContext().finish();
	}

	private void writePdfTo(WaitDialog waitDialog, Uri uri, FaxPdf fax)
	{
		waitDialog.dismiss();

		// A non-empty message or a file missing on disk both count as failure; the screen finishes
		// once the message is dismissed.
		boolean err = AppUtils.isNotEmpty(fax.message) || !fax.file.exists();
		if(err)
		{
			DialogHelper.showMessageWithCallback(getActivityContext(), "", "OK", "Unable to read fax: "+fax.message, this::finishOnDismiss);
			return;
		}

		// Try-with-resources closes both streams even if the copy throws; a null output stream is
		// handled in the branch below.
		try(OutputStream output = getContentResolver().openOutputStream(uri);
			InputStream input = new FileInputStream(fax.file))
		{
			if(output != null)
			{
				AppUtils.copyStream(input, output);
				showToast( "PDF saved" );
			}
			else
			{
				AppLog.errorFor( this, "Output stream is null for "+uri);
				showToast( "Error saving PDF. output error" );
			}
		}
		catch (Exception e)
		{
			// Any failure opening or copying is logged and shown as a toast, and the screen stays
			// open.
			AppLog.errorFor( this, "Unable to save PDF", e);
			showToast( "Error saving PDF: "+e.getMessage() );
		}
	}




	private void onFaxLoaded(WaitDialog waitDialog, FaxPdf fax)
	{
		waitDialog.dismiss();

		// Same failure test as the save and print paths; here showError closes the screen once its
		// message is dismissed.
		boolean hasErrors = AppUtils.isNotEmpty(fax.message) || !fax.file.exists();
		if(hasErrors)
		{
			pagerView.setImageSource( ImageSource.Companion.getSecondary());
			showError(fax.message);
			return;
		}

		// start loading the page image
		BackgroundTask.runInBackground( () -> loadImageSource(fax));
	}

	/**
	 * Called only from the background task started in onFaxLoaded, so any view work is passed on
	 * to showPreview.
	 */
	private void loadImageSource(FaxPdf fax)
	{
		// the image source is created in the background, then shown on the main thread
		ImageSource imageSource = new PdfImageSource(fax.file);
		MainThreadTask.runOnMainThread(()-> showPreview(imageSource));
	}

	private void showPreview(ImageSource imageSource)
	{
		pagerView.setImageSource(imageSource);
		// viewState is never cleared, so every later showPreview, such as one after a new intent,
		// restores the same bundle.
		pagerView.restoreState(viewState);

		// Only the first change is logged; the flag is set to true on every preview.
		if( !AppConfig.get().hasViewedPreview.getValue() )
		{
			AppLog.infoFor(this, "setting propHasViewedPreview to true");
		}
		AppConfig.get().hasViewedPreview.setValue(true);
	}

	private void onDeleteClick(View v)
	{
		showDeleteConfirm();
	}

	private void onPrintClick(View v)
	{
		startPrint();
	}

	private void onSaveClick(View v)
	{
		launchSaveDialog();
	}

	private void onShareClick(View v)
	{
		shareFax();
	}


	private void onFaxDeleted(WaitDialog waitDialog, Response response)
	{
		waitDialog.dismiss();

		// On failure the screen stays open so the user can retry; only a successful delete closes
		// it.
		if( !response.success)
		{
			showToast("Failed to delete fax");
			return;
		}

		showToast( "Fax Deleted");
		finish();
	}

	private void onDeleteConfirmed(int result)
	{
		// Only a result of 0 goes on to delete; any other dialog result is reported as canceled.
		if(result != 0)
		{
			showToast( "canceled");
			return;
		}

		WaitDialog waitDialog = new WaitDialog(getActivityContext(), "Deleting Fax");
		FaxNetwork.deleteFax(faxId, (r) -> onFaxDeleted(waitDialog, r));
	}

	private void closeOnDismiss(int result)
	{
		getActivityContext().finish();
	}

	private void onPrintReady(WaitDialog waitDialog, FaxPdf fax)
	{
		waitDialog.dismiss();

		boolean hasErrors = AppUtils.isNotEmpty(fax.message) || !fax.file.exists();
		if(hasErrors)
		{
			DialogHelper.showMessageWithCallback(getActivityContext(), "", "OK", "Unable to read fax: "+fax.message, this::closeOnDismiss);
			return;
		}

		PdfPrintAdapter adapter = new PdfPrintAdapter(getActivityContext(), fax.file, "FaxReceive");
		// False leaves the screen open with a toast; true only means the print job was started.
		boolean started = adapter.print();
		if(!started)
		{
			showToast( "Print Failed");
			return;
		}

		showToast( "printing...");
	}

	private void closeAfterError(int result)
	{
		getActivityContext().finish();
	}


	protected void showDeleteConfirm()
	{
		DialogHelper.showAlertWithNeutral(this,
				"Delete Fax",
				"This will permanently delete the fax and you will not be able to recover it.",
				"Delete fax", "", "Keep fax", this::onDeleteConfirmed);
	}

	protected void startPrint()
	{
		WaitDialog waitDialog = new WaitDialog(getActivityContext(), "preparing print");
		FaxPdf.getPdf(faxId, (fax) -> onPrintReady(waitDialog, fax));
	}

	protected void launchSaveDialog()
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
		intent.setType("application/pdf");
		// Suggests a file name derived from the fax id; the chosen URI comes back under request
		// code 1002.
		intent.putExtra(Intent.EXTRA_TITLE, AppConfig.getFaxFileName(faxId));
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, 1002);
	}

	protected void shareFax()
	{
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("application/pdf");
		// The same FaxFileProvider URI serves both the send and the view intents, each granting
		// read access to the receiving app.
		final Uri uri = FaxFileProvider.getUriForFax(faxId);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setDataAndType(FaxFileProvider.getUriForFax(faxId), "application/pdf");
		viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// Check for available open / share targets
		final List<ResolveInfo> shareList = getPackageManager()
				.queryIntentActivities(shareIntent, 0);
		final List<ResolveInfo> viewList = getPackageManager()
				.queryIntentActivities(viewIntent, 0);

		// Launch the chooser with views
		if (shareList.size() > 0)
		{
			// With both send and view targets, a send chooser is shown with the view intent added
			// as a labeled extra choice, pinned to its resolved component when there is one.
			if (viewList.size() > 0)
			{
				ComponentName component = viewIntent.resolveActivity(getPackageManager());
				if (component != null)
				{
					viewIntent.setComponent(component);
				}

				Intent chooserIntent = Intent.createChooser(shareIntent,
						"Send cover page to...");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						new LabeledIntent[]{
								new LabeledIntent(viewIntent, getPackageName(),
										"More options...", 0)});
				startActivity(chooserIntent);
			}
			else
			{
				startActivity(Intent.createChooser(shareIntent,
						"Send cover page to..."));
			}
		}
		else if(viewList.size() > 0)
		{
			// With no send targets but some viewers, the chooser is built over the view intent
			// instead.
			startActivity(Intent.createChooser(viewIntent,
					"Send cover page to..."));
		}
		else
		{
			// Reached only when neither intent resolves to any activity.
			DialogHelper.showMessage(this, "Unable to send PDF", "OK", "No apps have been registered as accepting a PDF file.");
		}
	}

	public void showError(String message)
	{
		// Dismissing the message finishes the screen, so a fax that failed to load never leaves an
		// empty preview open.
		DialogHelper.showMessageWithCallback(this, "Unable to Display Fax", "OK", message, this::closeAfterError);
	}
}
