/*
 * Runs a Cordova activity that loads the bundled web app with launch parameters taken from Intent
 * extras, showing a loading dialog meanwhile. onCreate builds the query string and schedules the
 * dialog to close six seconds later. onDestroy closes the dialog and recursively removes the app's
 * databases folder, so each preview starts without stored data.
 */
package com.garledor.AppsmeNativePreview;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.File;

import org.apache.cordova.CordovaActivity;

public class NativePreviewCordova extends CordovaActivity {

    ProgressDialog nativeProgress;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // init must run before loadUrl so the web view exists.
        super.init();

        try{

            nativeProgress = ProgressDialog.show(NativePreviewCordova.this,"",
                    "Loading...", true);
            Bundle extras = getIntent().getExtras();
            // Values are concatenated without URL-encoding; for example platform "android", appid
            // "42", ver 3, subdomain "demo" and isNative true give
            // "index.html?platform=android&appid=42&ver=3&subdomain=demo&isNative=true".
            launchUrl = "file:///android_asset/www/app/index.html?platform=" + extras.getString("appPlatform") + "&appid=" + extras.getString("appAppId") + "&ver=" + extras.getInt("appFeedsVer") + "&subdomain=";
            launchUrl += extras.getString("appSubdomain") + "&isNative=" + extras.getBoolean("appIsNative");
            this.loadUrl(launchUrl);
            // This only schedules the dismissal; the dialog stays up for the full delay regardless
            // of page load.
            dismissProgressDialog();

        }catch (Exception e ){
            e.printStackTrace();
            nativeProgress.dismiss();
        }
    }

    @Override
    public void onDestroy () {
        // the loading dialog may still be showing within its first six seconds
        nativeProgress.dismiss();
        super.onDestroy();
        //delete database folder on exit of the preview
        deleteAppDatabaseFolder();

    }

    // dismiss the loading dialog after a fixed delay
    private void dismissProgressDialog (){

        // The Handler binds to the looper of the calling thread, the main thread in onCreate, so
        // the dialog is dismissed on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("NativePreview", "Running the timout");
                nativeProgress.dismiss();
            }
        }, 6000);

    }

    // delete the databases folder to clean the webview app terminated
    private void deleteAppDatabaseFolder () {

        String pathToDelete;

        String pgName = this.getApplication().getPackageName();

        // The path is built as a relative string from the package name, not taken from a Context
        // directory API.
        pathToDelete = "data/data/"+ pgName + "/databases/";

        Log.d("NativePreview", "Going to delete the databases folder to path: - " + pathToDelete);

        File filePath = new File(pathToDelete);

        try {

            if (deleteDatabasesDirectory(filePath)){
                Log.d("NativePreivew", "Databases Folder Deleted with Success");
            }else {
                Log.d("NativePreview", "Databases Folder Not Deleted for error");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Deletes children depth-first, then the directory itself, and returns only the result of that
     * last delete; failures on individual children are ignored, though a leftover child makes the
     * final delete fail.
     */
    private boolean deleteDatabasesDirectory (File path) {

        if( path.exists() ) {
            File[] files = path.listFiles();
            // listFiles returns null for a non-directory or an I/O error, and this branch then
            // reports success without deleting anything.
            if(files == null) {
                return true;
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory())
                {   //delete also subfolders
                    deleteDatabasesDirectory(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        // A path that does not exist reaches here and returns false.
        return( path.delete() );


    }


}
