/*
 * A RandomSource whose getRandom returns the value held by its w_2 field, cast to Random.
 */
package app.rng;

import com.sun.jna.w_2;

import java.util.Random;

public final class RandomStorage extends RandomSource {
    public final w_2 storage = new w_2(3);

    @Override
    public final Random getRandom() {
        return (Random) this.storage.get();
    }
}
