/*
 * Feeds one replaying result stream from download(): it emits IN_PROGRESS 0 first, then either
 * answers at once for an installed theme or runs DownloadPackageService.downloadAndUnzip on an
 * RxJava io thread. That background run forwards each whole-percent change and ends with SUCCESS
 * or ERROR. getResultObservable exposes the same stream.
 */
package com.privolor.keyboard.utils;

import android.content.Context;
import android.util.Log;

import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

import java.io.File;
import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/**
 * Downloads a keyboard theme zip from the content server ("keyboards/<shortName>.zip" under the
 * content base URL) on a worker thread and unzips it where InstalledAppRepository looks for it.
 */
public class ThemeDownloadHelper {

    public static class Result {
        public enum Status {IN_PROGRESS, SUCCESS, ERROR}

        public final Status status;
        /**
         * Ranges from 0 to 100; SUCCESS always carries 100 and ERROR carries 0.
         */
        public final int progress;

        Result(Status status, int progress) {
            this.status = status;
            this.progress = progress;
        }
    }

    private final Context context;
    /**
     * A BehaviorSubject hands each new subscriber the latest result; toSerialized is needed
     * because both the caller's thread and the io thread emit.
     */
    private final Subject<Result> results = BehaviorSubject.<Result>create().toSerialized();

    public ThemeDownloadHelper(Context context) {
        // Keeps only the application context, so the background job holds no activity.
        this.context = context.getApplicationContext();
        InstalledAppRepository.init(this.context);
    }

    /**
     * Starts the download; an installed theme is fetched again only with overwrite. The result
     * stream starts over at IN_PROGRESS 0, so a subscriber never sees the previous run's end.
     */
    public void download(String shortName, boolean overwrite) {
        results.onNext(new Result(Result.Status.IN_PROGRESS, 0));
        // With overwrite, files are unzipped over the existing folder; a failed unzip then deletes
        // that whole folder, old files included.
        if (!overwrite && InstalledAppRepository.isInstalled(shortName)) {
            results.onNext(new Result(Result.Status.SUCCESS, 100));
            return;
        }
        String url = AppSettings.getContentBaseUrl(context) + "keyboards/" + shortName + ".zip";
        File dir = InstalledAppRepository.getThemeDir(shortName);
        File zip = new File(context.getCacheDir(), "theme_" + shortName + ".zip");
        Schedulers.io().scheduleDirect(() -> {
            try {
                DownloadPackageService.downloadAndUnzip(url, zip, dir,
                        progress -> results.onNext(new Result(Result.Status.IN_PROGRESS, progress)));
                results.onNext(new Result(Result.Status.SUCCESS, 100));
            } catch (IOException e) {
                Log.e("ThemeDownloadHelper", "download " + url, e);
                // Failures become an ERROR result instead of onError, so the subject stays open
                // for the next download.
                results.onNext(new Result(Result.Status.ERROR, 0));
            }
        });
    }

    public Observable<Result> getResultObservable() {
        return results;
    }
}
