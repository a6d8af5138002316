/*
 * Runs the tests PlaylistScreenTest declares under Robolectric, with Audio447283 as the screen
 * class.
 */
package com.mivorio.dev761171.app872583;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio447283Test extends PlaylistScreenTest<Audio447283> {

    public Audio447283Test() {
        super(Audio447283.class);
    }
}
