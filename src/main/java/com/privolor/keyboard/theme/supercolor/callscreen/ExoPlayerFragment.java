/*
 * A fragment whose whole view is a full-size VideoView. It plays the URL from its arguments in a
 * loop and stops playback when the view is destroyed.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Plays a preview video in a loop with the framework's VideoView. The key names what is previewed
 * ("preview_img", "wallpaper") and is kept with the arguments.
 */
public class ExoPlayerFragment extends Fragment {

    private static final String ARG_VIDEO_URL = "video_url";
    private static final String ARG_KEY = "key";

    private VideoView videoView;

    public static ExoPlayerFragment newInstance(String videoUrl, String key) {
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoUrl);
        args.putString(ARG_KEY, key);
        ExoPlayerFragment fragment = new ExoPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Built in code rather than inflated, so no layout resource is needed; MATCH_PARENT makes
        // it fill the container.
        videoView = new VideoView(requireContext());
        videoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return videoView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments count as an empty URL.
        String videoUrl = getArguments() != null ? getArguments().getString(ARG_VIDEO_URL) : null;
        // An empty URL leaves the container's own background showing.
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }
        // Looping can only be set on the MediaPlayer, which exists once the video is prepared.
        videoView.setOnPreparedListener(player -> player.setLooping(true));
        videoView.setVideoURI(Uri.parse(videoUrl));
        // Calling start before preparation is allowed: VideoView remembers the request and starts
        // playing when the video is ready.
        videoView.start();
    }

    @Override
    public void onDestroyView() {
        // Stops and releases the player even when no URL was set; videoView is non-null here
        // because onCreateView assigned it.
        videoView.stopPlayback();
        super.onDestroyView();
    }
}
