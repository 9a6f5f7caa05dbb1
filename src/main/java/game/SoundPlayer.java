/*
 * Plays one of three loaded sounds through a single shared MMAPI Player. loadSound fills the
 * static sounds and mimeTypes slots, which exist only after getInstance has run the constructor.
 * play then builds a Player from the stored bytes after closing any earlier one, and stop closes
 * it. currentIndex holds the playing slot, so a request for a sound that is still playing is
 * ignored.
 */
package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 声音播放器，处理声音播放部分逻辑
 */
public final class SoundPlayer {
    private static SoundPlayer instance; // 单例实例
    private static Player player; // 当前播放器实例
    public static byte[][] sounds;  // 声音数据
    public static String[] mimeTypes; // MIME 类型
    private static int currentIndex;// 当前播放的声音索引

    /**
     * 私有化构造方法
     */
    private SoundPlayer() {
        sounds = new byte[3][];
        mimeTypes = new String[3];
        currentIndex = -1;
    }

    /**
     * 获取声音播放器实例（单例模式）
     * @return 声音播放器实例
     */
    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /**
     * 播放指定声音
     * @param index 声音索引
     */
    public final void play(int index) {
        playSound(index);
    }

    /**
     * 播放指定索引的声音
     * @param index 声音索引
     */
    private void playSound(int index) {
        // Indexes outside 0 to 2 are ignored, and any current sound keeps playing.
        if (index >= 0 && index < 3) {
            // 检查是否已经播放了相同的音频
            if (player != null && index == currentIndex && player.getState() == Player.STARTED) {
                // 如果当前正在播放相同的音频，直接返回
                return;
            }

            // 先关闭之前的播放器（如果有）
            stopPlayer();

            ByteArrayInputStream is = null;

            // For an empty slot the earlier player has already been stopped, so the call only
            // silences the current sound.
            if (sounds[index] != null) {
                try {
                    is = new ByteArrayInputStream(sounds[index]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // currentIndex is set only after realize and start both succeed.
                    player = Manager.createPlayer(is, mimeTypes[index]);
                    player.realize();
                    player.start();
                    currentIndex = index;
                } catch (Exception e) {
                    // On failure the player is closed and dropped; currentIndex stays -1, as
                    // set by stopPlayer.
                    stopPlayer();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 停止并关闭播放器
     */
    private static void stopPlayer() {
        // Even if stop or close throws, the player is dropped and currentIndex is reset below.
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        player = null;
        currentIndex = -1;
    }

    /**
     * 停止播放
     */
    public final void stop() {
        stopPlayer();
    }

    /**
     * 加载声音
     * @param fileName 文件名
     * @param index 声音索引
     */
    public static void loadSound(String fileName, int index) {
        // The extension is taken from the last dot and lowercased, so "a.MID" maps to "audio/midi"
        // and "b.wav" maps to "audio/wav". A name with no dot makes substring(-1) throw. Bytes are
        // stored only for .wav, .amr and .mid files; for any other extension the MIME type is set
        // and the slot's data is left unchanged.
        String ext = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
        // 设置声音类型
        mimeTypes[index] = ext.equals(".mid") ? "audio/midi" : "audio/" + ext.substring(1);
        // 读取声音数据
        if (ext.equals(".wav") || ext.equals(".amr") || ext.equals(".mid")) {
            sounds[index] = ResourceLoader.getInstance().getBytes(fileName);
        }
    }
}
