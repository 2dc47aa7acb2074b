/*
 * Plays video files onto model materials as OpenGL external textures. playVideoTexture resolves
 * the material and the file path, then restarts or replaces the material's current VideoTexture.
 * Each VideoTexture's MediaPlayer decodes into a SurfaceTexture, and the static playing table maps
 * material IDs to instances so pauseAll, resumeAll and releaseAll reach every video. The frame
 * listener only sets a flag; setVideoTexture, run with a current GL context, latches the newest
 * frame, copies its transform and binds it to texture unit 5. Requests for materials not yet
 * loaded wait in postponed until playPostponedVideoTextures replays them with force set.
 */
package com.brivorio.android.lepton;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VideoTexture implements SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private static String TAG = "Lepton";
    /**
     * Keyed by material ID, so each material has at most one entry, and a new instance for the
     * same ID replaces the old one.
     */
    private static Hashtable<String, VideoTexture> playing = new Hashtable<String, VideoTexture>();      // list of the currently playing video textures
    /**
     * Target of the OES external-image extension; SurfaceTexture images can only be bound to this
     * target, not to GL_TEXTURE_2D.
     */
    private final static int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    private static int GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES = 0x8D68;
    
    private MediaPlayer player = null;
    private SurfaceTexture surfaceTexture;
    /**
     * Set on the frame-listener thread and read in setVideoTexture; both touch it under this
     * object's lock, so no new-frame signal is lost.
     */
    private boolean updateSurface;
    private int[] surfaceTextureID;
    private boolean loop;
    /**
     * Resolved path or URL given to the player.
     */
    private String video;
    /**
     * The name as the caller passed it, before folder or URL resolution; playVideoTexture compares
     * against it to choose restart or replace.
     */
    private String origVideo;
    private String videoMatID = "";
    /**
     * Texture-coordinate transform of the latest frame; it is kept between frames, so it stays
     * valid when no new frame arrives.
     */
    private float[] STMatrix = new float[16];
    private boolean folderAdded = false;

    // videoTextures waiting to be played once their material exists
    private static class PostponedVideoTexture {
        public String matID;
        public String video;
        public boolean loop;
        
        PostponedVideoTexture(String matID, String video, boolean loop) {
            this.matID = matID;
            this.video = video;
            this.loop = loop;
        }
    };
    /**
     * Emptied after each playPostponedVideoTextures pass.
     */
    private static Vector<PostponedVideoTexture> postponed = new Vector<PostponedVideoTexture>();
    
    
    /**
     * Needs a current GL context, since glGenTextures runs here. Any exception leaves player null
     * and the object out of playing, and callers test player to discard it.
     */
    public VideoTexture(String matID, String fname, boolean loop) {
        this.video = fname;
        videoMatID = matID;
        this.loop = loop;
        
        player = new MediaPlayer();
        try {
            LeptonRenderer.checkGLError("Create new Videotexture");
            
            // Registered before the player is set up; the catch removes it again on failure.
            playing.put(matID, this);
            player.setDataSource(fname);            
            Log.d(TAG, "VideoTexture " + fname + " data source set");
            player.setLooping(loop);
            // prepare is synchronous, so for a URL source this blocks until the player can start.
            player.prepare();            
            Log.d(TAG, "VideoTexture " + fname + " prepared");
            
           //*****Texture**************
           surfaceTextureID = new int[1];
           GLES20.glGenTextures(1, surfaceTextureID, 0);
           
           surfaceTexture = new SurfaceTexture(surfaceTextureID[0]);
           surfaceTexture.setOnFrameAvailableListener(this);
           
           // The Surface wraps the SurfaceTexture, so decoded frames arrive as images on the
           // external texture.
           Surface surface = new Surface(surfaceTexture);
           player.setSurface(surface);
           
           player.setOnErrorListener(this);
           Log.d(TAG, "VideoTexture SurfaceTexture created");
            
           player.setOnCompletionListener(this);
           player.start();
            
            // Tells the script layer that this material's video began playing.
            String javascript = "videoStarted('" + videoMatID + "')";
            UI.fireEvent(javascript);
            Log.w(TAG, javascript); 
            
            Log.d(TAG, "VideoTexture "+ fname + " started " + player.getVideoWidth() + "x" + player.getVideoHeight());
            LeptonRenderer.checkGLError("new Videotexture created");
        } catch (Exception ex) {
            Log.d(TAG, "VideoTexture exception "+ex.getLocalizedMessage());
            ex.printStackTrace();
            playing.remove(matID);
            player.release();
            if (surfaceTexture != null) surfaceTexture.release();
            player = null;
        }
    }

    /**
     * Runs on whatever thread delivers frames; it only marks that updateTexImage has work, because
     * that call must happen on the GL thread.
     */
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        updateSurface = true;
    }
    
    /**
     * Fires when playback reaches the end; with looping enabled MediaPlayer does not call it, so
     * looping videos send no videoEnded event.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        String javascript = "videoEnded('" + videoMatID + "')";
        UI.fireEvent(javascript);
        Log.w(TAG, javascript); 
    }
    
    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion and no videoEnded event follows an error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer Error Code: what=" + what + " extra=0x" + Integer.toHexString(extra));
        
        //To avoid video error dialog box on viewer
        return true;
    }    
    
    public static void pauseAll() {
        Enumeration<String> keys = playing.keys();
        while(keys.hasMoreElements()) {
            String matID = keys.nextElement();
            VideoTexture videoTexture = playing.get(matID);
            videoTexture.player.pause(); 
        }
    }
    
    public static void resumeAll() {
        Enumeration<String> keys = playing.keys();
        while(keys.hasMoreElements()) {
            String matID = keys.nextElement();
            VideoTexture videoTexture = playing.get(matID);
            // Restarts every registered player, including ones that were paused on their own
            // through pauseVideoTexture.
            videoTexture.player.start(); 
        }
    }
    
    /**
     * Each release deletes a GL texture, so this must run with the GL context current; the table
     * is cleared only after the loop has finished.
     */
    public static void releaseAll() {
        Enumeration<String> keys = playing.keys();
        while(keys.hasMoreElements()) {
            String matID = keys.nextElement();
            VideoTexture videoTexture = playing.get(matID);
            videoTexture.release();
        }
        playing.clear();
    }    
    
    /**
     * Normally a missing material queues the request. force is true only for replays from the
     * queue, so an unresolved material is logged instead of being queued again.
     */
    public static void playVideoTexture(String matID, String video, boolean loop, boolean force) {
        Log.e(TAG, "playVideoTexture " + video + " on " + matID + (loop ? " loop" : " "));
        
        VideoTexture videoTexture = playing.get(matID);
        if (videoTexture != null) {
            // Same requested name and loop flag: rewind and play the existing player rather than
            // building a new one.
            if(videoTexture.origVideo.equals(video) && videoTexture.loop == loop) {
                videoTexture.player.seekTo(0);
                videoTexture.player.start();
                return;
            }
        } 
        else {
            Log.w(TAG, "VideoTexture for material " + matID + " not found");
        }

        LeptonMaterial mat = null;
        // A model that is not loaded yet is treated like a missing material, so the request is
        // postponed.
        if(Lepton.MODEL != null)
            mat = Lepton.MODEL.materialsByName.get(matID);
        
        if (mat == null) {     
            // editor process may be faster than modelBuilding process
            if(!force) {
                postponed.add(new PostponedVideoTexture(matID, video, loop));
                Log.e(TAG, "Invalid material " + matID+ " in playVideoTexture. VideoTexture postponed");
            }
            else {
                Log.e(TAG, "Error: Invalid material " + matID+ " in playVideoTexture.");
            }
            return;
        } 

        String folder = UI.webView.getFolder();
        String videoFile = video;
        // Outside INSTART_MODE a non-empty folder is prefixed unless already present: folder
        // "scene" and video "clip.mp4" give the sanitized "scene/clip.mp4".
        if(!Lepton.INSTART_MODE && !folder.equals("") && !video.startsWith(folder))
            videoFile = ContentManagerQS.sanitize(folder + File.separator + video);

        // This check comes before anything is torn down, so a missing file leaves the current
        // video playing.
        if(!ContentManagerQS.fileExists(videoFile)) {
            Log.e(TAG, "Video file not found " + videoFile + " in playVideoTexture");
            return;
        }

        LeptonTexture lt = mat.texture;
        // A material without a texture gets an empty holder to carry the video.
        if (lt == null) {
            lt = new LeptonTexture((String) null);
            mat.texture = lt;
        } 

        String fullname = ContentManagerQS.APP_DIR + File.separator + videoFile;
        // In INSTART_MODE a file not yet fully present locally is streamed from BASE_URL instead
        // of read from APP_DIR.
        if (Lepton.INSTART_MODE && !ContentManagerQS.fileExistsAndComplete(videoFile)) {
            fullname = ContentManagerQS.BASE_URL + "/" + videoFile;
            Log.d(TAG, "VideoTexture get video from URL "+fullname);
        }

        // Another video, or the same with another loop flag, replaces the one on the material.
        if (videoTexture != null) videoTexture.release();
        // The constructor puts the new instance in playing, replacing the entry of the one
        // released just above.
        lt.videoTexture = new VideoTexture(matID, fullname, loop);
        lt.videoTexture.origVideo = video;
        // If construction failed, the material is left with no video at all.
        if (lt.videoTexture.player == null) {
            lt.videoTexture = null;
            Log.d(TAG, "VideoTexture MediaPlayer has not been properly initialized");
        }
    } 
    
    public static void playPostponedVideoTextures() {
        // Each replay uses force, so nothing is added back to the queue while it is being read,
        // and the queue ends empty.
        for (int i = 0; i < postponed.size(); i++) {
            PostponedVideoTexture vt = postponed.elementAt(i);
            playVideoTexture(vt.matID, vt.video, vt.loop, true);
        }
        postponed.clear();
    }    
 
    
    /**
     * Called while drawing with the GL context current. A failed player makes it return before any
     * uniform or texture is touched.
     */
    public void setVideoTexture() {
        if(player == null)
            return;
        
        LeptonRenderer.checkGLError("setVideoTexture 0");
        
        synchronized (this) {
            // A new frame is latched only when one has arrived; otherwise the texture and STMatrix
            // keep the previous frame.
            if (updateSurface) {
                surfaceTexture.updateTexImage();
                updateSurface = false;
                
                surfaceTexture.getTransformMatrix(STMatrix);    //update only when new frame is generated
            }
         }
        
        Uniforms.setUniform1i(17, 1);                 //use video texture in shader
        Uniforms.setUniform1i(18, 5);
        Uniforms.setUniform1f(12, 0.0f);
        Uniforms.setUniform1f(13, 0.0f);
        Uniforms.setUniform1i(3, 1);
        Uniforms.setUniformMatrix4x4(19, STMatrix);   //video transform matrix
        
        // External textures allow only clamp-to-edge wrapping and no mipmaps, hence these wrap and
        // linear filter settings.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, surfaceTextureID[0]);
        LeptonRenderer.checkGLError("setVideoTexture 1");
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE); 
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);       
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        LeptonRenderer.checkGLError("setVideoTexture 2");
    }    
    
    /**
     * Parses the string and applies the same level to both channels; "0.5" halves the volume,
     * while an unparsable value is reported and changes nothing.
     */
    public static void setVideoVolume(String matID, String volume) {
        LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);
        if (mat == null) {
            UI.printError("Invalid material " + matID + " in setVideoVolume");
            return;
        }
        
        if (mat.texture == null || mat.texture.videoTexture == null) {
            UI.printError("Material " + matID + " in setVideoVolume() doesn't have video texture");
            return;
        }
        VideoTexture vt = mat.texture.videoTexture;
        
        
        float vol = 1.0f;
        try {
            vol = Float.parseFloat(volume);
        } catch (Exception ex) {
            UI.printError("Invalid volume in in setVideoVolume() of material " + mat.matID);
            return;
        }
        
        if (vt.player == null) {
            UI.printError("MediaPlayer is not yet created in setVideoVolume() of material " + mat.matID);
        } else {
            vt.player.setVolume(vol, vol);
        }
    }
    
    /**
     * Only the exact string "true" pauses; any other value resumes playback.
     */
    public static void pauseVideoTexture(String matID, String pause) {
        Log.d(TAG, "pauseVideoTexture " + matID + " " + pause);
        LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);
        if (mat == null) {
            UI.printError("Invalid material " + matID + " in pauseVideoTexture");
            return;
        }
        
        if (mat.texture == null || mat.texture.videoTexture == null) {
            UI.printError("Material " + matID + " in pauseVideoTexture() doesn't have video texture");
            return;
        }
        VideoTexture vt = mat.texture.videoTexture;
        
        vt.pauseVideoTexture(pause.equals("true"));
    }    
 
    private void pauseVideoTexture(boolean pause) {
        if (pause)
            player.pause();
        else
            player.start();
    }
    
    /**
     * stop and release throw IllegalStateException in some player states; ignoring it lets the GL
     * texture still be deleted, which needs the GL context. The instance stays in playing until
     * releaseAll or a replacement overwrites it.
     */
    public void release() {
        try {
            player.stop();
        }
        catch(IllegalStateException ex) { }

        try {           
            player.release();
        }
        catch(IllegalStateException ex) { }            
        
        if(surfaceTexture != null)
            surfaceTexture.release();
        
        surfaceTexture = null;

        GLES20.glDeleteTextures(1, surfaceTextureID, 0);
        surfaceTextureID[0] = -1;
    }    
   
}
