/*
 * Plays one of two bundled WAV clips through a Nokia Sound object: playSound picks the file by
 * index, loadResource reads it into data in 256-byte chunks, and the bytes go to the Sound at gain
 * 88. Disabled playback skips loading, and all exceptions are silently swallowed.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SoundPlayer {

    byte[] data;
    private boolean enabled = true;

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public boolean getEnabled(){
        return enabled;
    }
    private Sound sound;

    public SoundPlayer(){
        sound = new Sound(0,1);
    }

    public void loadResource(String filename){

        InputStream is = null;

        try{

            // Releasing the previous clip and collecting first frees its memory before the next
            // one is buffered.
            if (!(data == null))
            {
                data = null;
                System.gc();
                Thread.yield();
            }
            is = getClass().getResourceAsStream(filename);
            final byte[] b_buffer = new byte[256];
            final ByteArrayOutputStream o_stream = new ByteArrayOutputStream();


            int i_read = is.read(b_buffer, 0, b_buffer.length);
            while (i_read > 0)
            {
                o_stream.write(b_buffer, 0, i_read);
                i_read = is.read(b_buffer, 0, b_buffer.length);
            }
            data = o_stream.toByteArray();
            is.close();
        }catch(Exception e){

        }
    }
    public synchronized  void playSound(int index){

        try{
            if (enabled)
            {
                // Index 0 selects the gun clip; any other value selects the ring.
                if (index == 0)

                    loadResource("/gun.wav");
                else
                    loadResource("/ring.wav");

                sound.init(data, 1);
                sound.setGain(88);
                sound.play(1);
            }
        }catch(Exception e){

        }

    }
}
