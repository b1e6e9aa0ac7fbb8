/*
 * Runnable that holds a MainActivity, an install percent, a file name and the files done and in
 * total given at construction, and passes them all to MainActivity.showInstallProgress when run.
 */
package org.ixribex.mobile;

public final class InstallProgressUpdate implements Runnable {
    public final MainActivity activity;
    public final int percent;
    public final String file;
    public final int filesDone;
    public final int filesTotal;

    public InstallProgressUpdate(MainActivity activity, int percent, String file, int filesDone, int filesTotal) {
        this.activity = activity;
        this.percent = percent;
        this.file = file;
        this.filesDone = filesDone;
        this.filesTotal = filesTotal;
    }

    @Override
    public final void run() {
        // Arguments keep constructor order: percent, file, filesDone, filesTotal.
        MainActivity.showInstallProgress(this.activity, this.percent, this.file, this.filesDone, this.filesTotal);
    }
}
