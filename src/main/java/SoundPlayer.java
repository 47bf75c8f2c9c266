/*
 * Loads up to five ringtone resources named 0.ott to 4.ott into Nokia Sound objects, then maps
 * eight playable slots onto them through a fixed index table, so several slots share one sound.
 * play stops any current sound before starting the chosen slot once. stopSound and stopPlayback
 * both stop and clear the current sound, swallowing errors. loadSounds must run before play.
 */
import com.nokia.mid.sound.Sound;

public final class SoundPlayer
{
    private static int[] soundIndices = { 0, 1, 2, 3, 4, 2, 2, 2 };
    
    private Sound[] sounds;
    private Sound current;

    final void loadSounds()
    {
        Sound[] sounds = new Sound[5];

        for (int i = 0; i < sounds.length; i++)
        {
            byte[] ringtone;
            // A missing resource leaves its entry null, and play then stays silent for every slot
            // mapped to it.
            if ((ringtone = ResourceUtils.readResourceBytes(new StringBuffer().append(i).append(".ott").toString())) != null)
            {
                sounds[i] = new Sound(ringtone, 1);
                sounds[i].setGain(255);
            }
        }

        this.sounds = new Sound[soundIndices.length];
        for (int i = 0; i < this.sounds.length; i++)
        {
            // Slots 2, 5, 6 and 7 all get sound 2 here; a -1 entry would leave its slot null.
            if (soundIndices[i] != -1) this.sounds[i] = sounds[soundIndices[i]];
        }
    }

    public final synchronized void play(int index)
    {
        // Stopping first keeps at most one sound playing; an index of -1 only stops.
        stopSound();
        
        if (index != -1)
        {
            current = sounds[index];
            if (current != null)
            {
                try
                {
                    current.play(1);
                }
                catch (Throwable ex) { }
            }
        }
    }

    public final synchronized void stopSound()
    {
        if (current != null)
        {
            try
            {
                current.stop();
            }
            catch (Throwable ex) { }
            
            current = null;
        }
    }

    public final void stopPlayback()
    {
        if (current != null)
        {
            try
            {
                current.stop();
            }
            catch (Throwable ex) { }
            
            current = null;
        }
    }
}
