package org.telnotix.board.io;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.telnotix.board.Constants;
import org.telnotix.board.R;
import org.telnotix.board.entity.Member;

/**
 * File Input/Output Utility
 */
public class FileUtil implements Constants {

  /**
   * Get the path of the app directory on external storage (created if missing)
   * @return File path
   */
  public static String getSportsBoardPath() {
    String sdpath = Environment.getExternalStorageDirectory().getPath();
    String path = sdpath + File.separator + "sportsboard";
    new File(path).mkdir();
    return path;
  }

  /**
   * Export a file (movie&settings or settings)
   * @param context Execution context
   * @param storeType Export Type (movie or state)
   * @param fullPathFileName Full path of the output file name
   */
  public static void exportFile(Context context, String storeType,
      String fullPathFileName) {

    // Settings & Movie Data
    FileExportTask exportTask
        = new FileExportTask(context,
            context.getString(R.string.processing), false);
    exportTask.setFileName(fullPathFileName);
    exportTask.setStoreType(storeType);

    // Start settings & movie export
    exportTask.execute();
  }

  /**
   * Import a file (movie&settings or settings)
   * @param context Execution context
   * @param storeType Import Type (movie or state)
   * @param uri URI of the input file
   */
  public static void importFile(Context context, String storeType, Uri uri) {
    FileImportTask importTask
        = new FileImportTask(context,
            context.getString(R.string.processing), false);
    importTask.setUri(uri);
    importTask.setStoreType(storeType);
    importTask.setUpdateCurrentState(true);
    if (storeType.equals(IOConstants.STORE_TYPE_MOVIE)) {
      importTask.setUpdateMovieData(true);
    }
    importTask.execute();
  }

  /**
   * Import Members file and output Member List.
   * @param context Execution context
   * @param uri URI of the input file
   * @return Member List
   */
  public static List<Member> importMember(Context context, Uri uri) {
    List<Member> list = new ArrayList<Member>();
    BufferedReader reader = null;
    try {
      InputStream is = context.getContentResolver().openInputStream(uri);
      reader = new BufferedReader(new InputStreamReader(is));
      String line;
      while ((line = reader.readLine()) != null) {
        String[] tokens = line.split("\t", -1);
        if (tokens.length == 2) {
          Member member = new Member();
          try {
            member.setNumber(Integer.parseInt(tokens[0]));
          } catch (NumberFormatException nfe){
          }
          member.setName(tokens[1]);
          list.add(member);
        }

      }
    } catch (IOException e) {
      showErrorDialog(context, context.getString(R.string.error_occured) + "\n" + e.toString());
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
      }
    }
    return list;
  }

  /**
   * Export a Member List and output a file.
   * @param context Execution context
   * @param members Member List
   * @param fullPathFileName Full path of the output file name
   */
  public static void exportMember(Context context, List<Member> members, String fullPathFileName) {
    File file = new File(fullPathFileName);
    FileWriter fileWriter = null;
    BufferedWriter bufferedWriter = null;
    PrintWriter printWriter = null;
    try {
      fileWriter = new FileWriter(file);
      bufferedWriter = new BufferedWriter(fileWriter);
      printWriter = new PrintWriter(bufferedWriter);
      for (Member member : members) {
        if (member.getNumber() != null) {
          printWriter.print(member.getNumber());
        }
        printWriter.print("\t");
        if (member.getName() != null) {
          printWriter.print(member.getName());
        }
        printWriter.println();
      }
      printWriter.flush();
      if (printWriter.checkError()) {
        throw new IOException(fullPathFileName);
      }
    } catch (IOException e) {
      showErrorDialog(context, context.getString(R.string.error_occured) + "\n" + e.toString());
    } finally {
      try {
        if (fileWriter != null) {
          fileWriter.close();
        }
        if (bufferedWriter != null) {
          bufferedWriter.close();
        }
        if (printWriter != null) {
          printWriter.close();
        }
      } catch (IOException e) {
      }
    }

  }

  /**
   * Show Error dialog
   * @param context Execution context
   * @param errorMsg Error message
   */
  public static void showErrorDialog(Context context, String errorMsg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(errorMsg).setPositiveButton(R.string.ok, null).show();
  }

}
