/*
 * Writes a view's drawing cache to disk as a PNG and hands a stored file to another app through a
 * send intent. capture produces the file and share later offers it, so share expects a path that
 * already exists. Both report their outcome to the user by toast rather than by return value.
 */
package org.telnotix.board.capture;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.telnotix.board.Constants;
import org.telnotix.board.R;

public class Capture
{
	public static void capture(Context context, View view, String filePath)
	{
		Bitmap bitmap = view.getDrawingCache();
		if (bitmap == null)
		{
			// Thrown before the try below, so a missing drawing cache reaches the caller instead
			// of being turned into a toast.
			throw new IllegalStateException(context.getString(R.string.error_not_get_bitmap));
		}
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value is ignored. The whole image is encoded into
			// memory before the file is opened.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] data = baos.toByteArray();

			FileOutputStream fout = null;
			try
			{
				File outputFile = new File(filePath);
				outputFile.getParentFile().mkdir();
				// Opened to overwrite, so capturing to an existing path replaces the old picture.
				fout = new FileOutputStream(outputFile);
				fout.write(data);
				Toast.makeText(context, R.string.output_capture, Toast.LENGTH_SHORT).show();
			}
			catch (Exception e)
			{
				if (fout != null)
				{
					try
					{
						fout.close();
					}
					catch (Exception e2)
					{
					}
				}
				throw e;
			}
			finally
			{
				if (fout != null)
				{
					fout.close();
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while creating the folder, opening or writing ends here, so the caller
			// cannot tell success from failure.
			Toast.makeText(context, R.string.error_not_access_sdcard, Toast.LENGTH_LONG).show();
		}
	}

	public static void share(Context context, String filePath)
	{
		if (filePath != null)
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			// Only paths ending in the capture extension are sent as PNG; every other path is
			// labelled plain text.
			if (filePath.endsWith(Constants.CAPTURE_EXTENSION))
			{
				// 画像添付
				intent.setType("image/png");
			}
			else
			{
				// テキスト添付
				intent.setType("text/plain");
			}
			// The path becomes a content URI under the authority "package name + .provider", which
			// has to match a FileProvider the app declares or getUriForFile throws.
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(filePath)));

			try
			{
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(context, R.string.error_not_find_mail_client, Toast.LENGTH_LONG).show();
			}
		}
	}
}
