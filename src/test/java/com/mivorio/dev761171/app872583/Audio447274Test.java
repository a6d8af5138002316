package com.mivorio.dev761171.app872583;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio447274Test extends PlaylistScreenTest<Audio447274> {

    public Audio447274Test() {
        super(Audio447274.class);
    }
}
