/*
 * Stand-in for the device's media encoder: Robolectric's MediaRecorder shadow keeps the recorder's
 * states but writes nothing, so once stopped this one writes the output file it was given.
 * Registered for every Robolectric run (tests and the start command) by shadows= in
 * robolectric.properties.
 */
package standin;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Encoder extends ShadowMediaRecorder {
  @Implementation @Override protected void stop() {
    super.stop();
    try (FileOutputStream file = new FileOutputStream(getOutputPath())) {
      file.write(new byte[] {0, 0, 0, 24});
    } catch (IOException error) {
      throw new IllegalStateException(error);
    }
  }
}
