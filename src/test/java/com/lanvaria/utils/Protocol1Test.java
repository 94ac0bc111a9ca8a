package com.lanvaria.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules of the 8-byte control packet (Protocol1.packageOf8) that every control screen sends:
 * speed scaling and trims, single-channel snapping, roll directions, command flags, checksum.
 */
public class Protocol1Test {

    private static int at(byte[] pkg, int i) {
        return pkg[i] & 0xff;
    }

    @Test
    public void speedScalesTheDistanceFromCentre() {
        Protocol1 p = new Protocol1();
        // 9 is 100%: the value is sent as it is
        p.setChannel2(200);
        p.setChannel4(56);
        assertEquals(200, at(p.packageOf8(), 2));
        assertEquals(56, at(p.packageOf8(), 4));
        // 5 and 7 shrink the distance from 128 to 5/9 and 7/9, on both sides
        p.setSpeedLocal(5);
        p.setChannel2(200);
        p.setChannel4(56);
        assertEquals(168, at(p.packageOf8(), 2));
        assertEquals(88, at(p.packageOf8(), 4));
        p.setSpeedLocal(7);
        p.setChannel1(200);
        assertEquals(184, at(p.packageOf8(), 1));
        // channel 3 is sent as given, whatever the speed
        p.setChannel3(200);
        assertEquals(200, at(p.packageOf8(), 3));
    }

    @Test
    public void scaledValuesAreKeptWithin0And255() {
        Protocol1 p = new Protocol1();
        p.setChannel1(300, 9);
        p.setChannel2(-40, 9);
        byte[] pkg = p.packageOf8();
        assertEquals(255, at(pkg, 1));
        assertEquals(0, at(pkg, 2));
    }

    @Test
    public void trimOffsetsTheStickAndMovesTheChannelAtOnce() {
        Protocol1 p = new Protocol1();
        // setting a trim moves the channel by 0.4 of its offset: 178 -> 148
        p.setTrim2(178);
        assertEquals(148, at(p.packageOf8(), 2));
        // after that, the stick value is sent plus the trim's offset from 128 (+50 / -28)
        p.setChannel2(100);
        p.setTrim4(100);
        p.setChannel4(128);
        byte[] pkg = p.packageOf8();
        assertEquals(150, at(pkg, 2));
        assertEquals(100, at(pkg, 4));
        // and the sum is kept within 0..255
        p.setChannel2(250);
        assertEquals(255, at(p.packageOf8(), 2));
    }

    @Test
    public void singleChannelSnapsChannel1And3ToEndsOrCentre() {
        Protocol1 p = new Protocol1();
        p.setSendNoPer1(true);
        int[][] cases = {{145, 0xff}, {144, 0x80}, {112, 0x80}, {111, 0x00}};
        for (int[] c : cases) {
            p.setChannel1(c[0]);
            assertEquals("channel 1 at " + c[0], c[1], at(p.packageOf8(), 1));
        }
        // only channel 1 snaps with setSendNoPer1
        p.setChannel3(111);
        assertEquals(111, at(p.packageOf8(), 3));

        p.setSendNoPer1(false);
        p.setSendNoPer(true);
        for (int[] c : cases) {
            p.setChannel3(c[0]);
            assertEquals("channel 3 at " + c[0], c[1], at(p.packageOf8(), 3));
        }
        p.setChannel1(111);
        assertEquals(111, at(p.packageOf8(), 1));
    }

    @Test
    public void rollDirectionOverridesBytes1And2() {
        Protocol1 p = new Protocol1();
        p.setSendNoPer1(true);
        p.setChannel1(128);
        p.setChannel2(128);
        int[][] cases = {{1, 1, 0x00}, {2, 1, 0xff}, {3, 2, 0x00}, {4, 2, 0xff}};
        for (int[] c : cases) {
            p.rollDirect(c[0]);
            byte[] pkg = p.packageOf8();
            assertEquals("mode " + c[0], c[2], at(pkg, c[1]));
            // the other of the two bytes keeps the stick (128)
            assertEquals("mode " + c[0], 0x80, at(pkg, 3 - c[1]));
        }
        p.rollDirect(0);
        assertEquals(0x80, at(p.packageOf8(), 1));
        assertEquals(0x80, at(p.packageOf8(), 2));
    }

    @Test
    public void commandsSetTheirFlagBitsAndTheHoldClearsThem() {
        Protocol1 p = new Protocol1();
        p.calibration();
        assertEquals(0x80, at(p.packageOf8(), 5));
        p.roll();
        assertEquals(0x88, at(p.packageOf8(), 5));
        p.stop();
        assertEquals(0x8c, at(p.packageOf8(), 5));
        p.setOneKeyDown();
        assertEquals(0x8e, at(p.packageOf8(), 5));
        p.setOneKeyFly();
        assertEquals(0x8f, at(p.packageOf8(), 5));
        // what the screens' holdRunnable calls
        p.clearFlag1();
        p.clearFlag2();
        assertEquals(0x00, at(p.packageOf8(), 5));
    }

    @Test
    public void stopFlagJoinsFollowAndSpeedInTheSecondFlagByte() {
        Protocol1 p = new Protocol1();
        p.setFollow(true);
        p.setSpeed(2);
        assertEquals(0x2c, at(p.packaging(), 10));
        p.stop(true);
        assertEquals(0x3c, at(p.packaging(), 10));
    }

    @Test
    public void frameHasHeadTailAndXorOfTheBytesSent() {
        Protocol1 p = new Protocol1();
        p.setChannel1(10);
        p.setChannel2(200);
        p.setChannel3(77);
        p.setChannel4(250);
        p.setOneKeyFly();
        p.rollDirect(3);
        byte[] pkg = p.packageOf8();
        assertEquals(8, pkg.length);
        assertEquals(0x66, at(pkg, 0));
        assertEquals(0x99, at(pkg, 7));
        // the checksum covers byte 2 as overridden by the roll (0x00), not the stick's 200
        assertEquals(10 ^ 0x00 ^ 77 ^ 250 ^ 0x01, at(pkg, 6));
    }
}
