/*
 * Runs the tests PlaylistScreenTest declares under Robolectric, with Audio447267 as the screen
 * class.
 */
package com.mivorio.dev761171.app872583;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio447267Test extends PlaylistScreenTest<Audio447267> {

    public Audio447267Test() {
        super(Audio447267.class);
    }
}
