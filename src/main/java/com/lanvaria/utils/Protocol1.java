/*
 * Holds the current stick channels, trims and flag bits for a control link and turns them into
 * outgoing frames. Setters only update fields; packaging() and packageOf8() read those fields each
 * time they run, so the next frame reflects the latest setter calls. The 13-byte frame is head
 * 0x66, four channel bytes, flag1, an XOR checksum of bytes 1-5, 0x99, two data bytes, flag2, an
 * XOR checksum of bytes 8-10 and tail 0xA5. The 8-byte frame stops after the 0x99 byte. Bits in
 * flag1 and flag2 change by read-modify-write through BufChangeHex and stay set in every later
 * frame until a clear method resets them.
 */
package com.lanvaria.utils;

/**
 * 类说明：第一版协议，协议长度为13
 */

public class Protocol1 {
    
    /**
     * Frame size returned by length() and used by packaging(), which fills byte positions 0-12.
     */
    private static final int PKG_LEN = 13;

    private static final byte head=0x66;
    private static final byte tail=(byte) 0xA5;
    private final byte tail1 = (byte) 0x99;

    /**
     * Channels hold the byte actually sent. -128 is 0x80, the midpoint of 0..255 read unsigned.
     */
    private byte channel1 = -128;// 摇杆1，对应油门
    private byte channel2 = -128;// 摇杆2，对应俯仰
    private byte channel3 = -128;// 摇杆3，对应横滚
    private byte channel4 = -128;// 摇杆4，对应偏航

    /**
     * Raw int values last passed to a setChannel method, kept alongside the converted bytes and
     * readable from outside the class.
     */
    public int channelOriginal1 = 128;// 摇杆1，对应油门
    public int channelOriginal2 = 128;// 摇杆2，对应俯仰
    public int channelOriginal3 = 128;// 摇杆3，对应横滚
    public int channelOriginal4 = 128;// 摇杆4，对应偏航

    private byte flag1=0;// 标志位1
    private byte checkSum1 =0;// 校验和
    /**
     * Filled by setData: data_h gets the low byte of the value and data_l the high byte.
     */
    private byte data_h=0,data_l=0;// 图传、红外上下行数据
    private byte flag2=0;//lock
    private byte checkSum2 =0;
    /**
     * Trim centres are 128. setChannel1/2/4 add (trim - 128) as an offset, so 128 means no offset.
     */
    private int trim1 = 128, trim2 = 128, trim4 = 128;

    /**
     * Speed factor for the single-argument setChannel1/2/4 overloads; setSpeedLocal replaces it.
     */
    private double speedPercent = 9.0;

    /**
     * 0 means no roll override. Values 1-4 pick which channel byte both frame builders force to an
     * extreme.
     */
    private int rollMode = 0;
    private boolean lockMode = false;

    private boolean isSendNoPer = false;//是否无报文发送解锁航向轴

    /**
     * Same three-level quantizing as isSendNoPer, applied to channel 1, and only in packageOf8.
     */
    private boolean isSendNoPer1 = false;

    public int length(){

        return PKG_LEN;
    }

    /**
     * 打包方法
     *
     * @return
     */
    public byte[] packaging() {
        byte[] pkg = new byte[PKG_LEN];// 字节缓冲区
        pkg[0] = head;
        // 控制量1、2、3、4
        // 锁模式
        pkg[1] = channel1;
        pkg[2] = channel2;
        pkg[3] = channel3;
        pkg[4] = channel4;

        // Lock mode replaces all four channel bytes with fixed values and ignores the stick state.
        // With flag1 at 0 the first checksum is 0xd9 ^ 0x25 = 0xFC, since the three 0x25 bytes XOR
        // down to a single 0x25.
        if (this.lockMode) {
            pkg[1] = (byte) 0xd9;
            pkg[2] = 0x25;
            pkg[3] = 0x25;
            pkg[4] = 0x25;
        }

        // The roll override runs after lock mode, so it beats both lock and stick values. Only one
        // of bytes 1 and 2 changes, and any mode outside 1-4 leaves both alone.
        if (this.rollMode == 1) {
            pkg[1] = 0x00;
        } else if (this.rollMode == 2) {
            pkg[1] = (byte) 0xff;
        } else if (this.rollMode == 3) {
            pkg[2] = 0x00;
        } else if (this.rollMode == 4) {
            pkg[2] = (byte) 0xff;
        }
        pkg[5]=flag1;
        // 计算校验和
        checkSum1 = 0;
        // XOR over the five payload bytes. Sticks all at 0x80 with flag1 at 0 give 0. It runs
        // after the lock and roll overrides, so it covers the bytes actually sent.
        checkSum1 = (byte) (pkg[1] ^ pkg[2] ^ pkg[3] ^ pkg[4] ^ pkg[5]);
        pkg[6] = (byte) (checkSum1 & 0xff);
        pkg[7] = tail1;
        pkg[8]=data_h;
        pkg[9]=data_l;
        pkg[10]=flag2;
        // 计算校验和
        checkSum2=0;
        // Second, independent checksum over the data bytes and flag2 only. Data 0x1234 with flag2
        // at 0 gives 0x34 ^ 0x12 = 0x26.
        checkSum2 = (byte) (pkg[8] ^ pkg[9] ^ pkg[10]);
        pkg[11] = (byte) (checkSum2 & 0xff);
        pkg[12]=tail;

        return pkg;
    }

    /**
     * 8个字节的数据包
     *
     * @return
     */
    public byte[] packageOf8() {
        byte[] pkg = new byte[8];// 字节缓冲区
        pkg[0] = head;
        // 控制量1、2、3、4
        // 锁模式
        pkg[1] = channel1;
        pkg[2] = channel2;
        pkg[3] = channel3;
        pkg[4] = channel4;

        if (this.lockMode) {
            pkg[1] = (byte) 0xd9;
            pkg[2] = 0x25;
            pkg[3] = 0x25;
            pkg[4] = 0x25;
        }

        // Quantizes channel 3 to three levels, with a dead band of 112..144 read unsigned: 150
        // sends 0xFF, 100 sends 0x00 and 130 sends 0x80. It reads the stored channel3, not pkg[3],
        // so it also replaces the lock-mode value.
        if (this.isSendNoPer) {

            if ((this.channel3 & 0XFF) > 144) {

                pkg[3] = (byte) 0xff;
            } else if ((this.channel3 & 0XFF) < 112) {

                pkg[3] = 0x00;
            } else {

                pkg[3] = (byte) 0x80;
            }
        }

        if (this.isSendNoPer1) {

            if ((this.channel1 & 0XFF) > 144) {

                pkg[1] = (byte) 0xff;
            } else if ((this.channel1 & 0XFF) < 112) {

                pkg[1] = 0x00;
            } else {

                pkg[1] = (byte) 0x80;
            }
        }

        // The roll override runs after the quantizing, so modes 1 and 2 still win over
        // isSendNoPer1 on byte 1.
        if (this.rollMode == 1) {
            pkg[1] = 0x00;
        } else if (this.rollMode == 2) {
            pkg[1] = (byte) 0xff;
        } else if (this.rollMode == 3) {
            pkg[2] = 0x00;
        } else if (this.rollMode == 4) {
            pkg[2] = (byte) 0xff;
        }
        pkg[5]=flag1;
        // 计算校验和
        checkSum1 = 0;
        // Same checksum as packaging(). This frame has no data bytes, flag2 or second checksum.
        checkSum1 = (byte) (pkg[1] ^ pkg[2] ^ pkg[3] ^ pkg[4] ^ pkg[5]);
        pkg[6] = (byte) (checkSum1 & 0xff);
        pkg[7] = tail1;

        return pkg;
    }

    /**
     * 未实现，始终返回null
     *
     * @return
     */
    public byte[] packageOf0() {
        byte[] pkg0 = new byte[1];// 字节缓冲区
        pkg0[0] = 0;
        return null;
    }

    // 值改变
    public void setChannel1(int channel1,double s) {
        this.channelOriginal1 = channel1;
        // Uses the given factor s instead of speedPercent and adds no trim offset, unlike the
        // single-argument overload.
        this.channel1 = AppUtils.changeXonSpeedB(channel1, s);

    }

    // 值改变
    public void setChannel2(int channel2,double s) {
        this.channelOriginal2 = channel2;
        this.channel2 = AppUtils.changeXonSpeedB(channel2,s);
    }

    // 值改变
    public void setChannel3(int channel3,double s) {
        this.channelOriginal3 = channel3;
        this.channel3 = AppUtils.changeXonSpeedB(channel3,s);
    }

    public void setChannel4(int channel4,double s) {
        this.channelOriginal4 = channel4;
        this.channel4 = AppUtils.changeXonSpeedB(channel4,s);
    }

    // 值改变
    public void setChannel1(int channel1) {
        this.channelOriginal1 = channel1;
        // The trim offset is added before conversion. With trim1 at 138 and a stick at 100, the
        // value 110 goes to AppUtils.changeXonSpeedB with the current speedPercent.
        this.channel1 = AppUtils.changeXonSpeedB(channel1 + (trim1-128), this.speedPercent);

        if ((this.channel1 & 0XFF) < 0) {
            this.channel1 = 0x00;
        } else if ((this.channel1 & 0XFF) >255){
            this.channel1 = (byte) 0xff;
        }
    }

    // 值改变
    public void setChannel2(int channel2) {
        this.channelOriginal2 = channel2;
        this.channel2 = AppUtils.changeXonSpeedB(channel2 + (trim2-128), this.speedPercent);

        if ((this.channel2 & 0XFF) < 0) {
            this.channel2 = 0x00;
        } else if ((this.channel2 & 0XFF) >255){
            this.channel2 = (byte) 0xff;
        }
    }

    // 值改变
    public void setChannel3(int channel3) {
        // Channel 3 skips trim and speed conversion: the raw value is sent as its low byte. For
        // example, 300 is stored as 44 in both fields.
        this.channelOriginal3 = channel3 & 0XFF;

        this.channel3 = (byte) channel3;
    }

    public void setChannel4(int channel4) {
        this.channelOriginal4 = channel4;
        this.channel4 = AppUtils.changeXonSpeedB(channel4 + (trim4 - 128), this.speedPercent);

        if ((this.channel4 & 0XFF) < 0) {
            this.channel4 = 0x00;
        } else if ((this.channel4 & 0XFF) >255) {
            this.channel4 = (byte) 0xff;
        }
    }


    // 值改变
    public void setData(int data){
        // Example: 0x1234 sets data_h to 0x34 and data_l to 0x12; bits above 16 are dropped.
        data_h=(byte) ((data)&0xff);
        data_l=(byte) (((data)>>8)&0xff);
    }

    // 跟随
    public void setFollow(boolean flag){
        if(flag){
            // Read-modify-write of index 2 in flag2's bit array, so the other bits, such as speed
            // and index 7, are kept.
            byte[] bools=BufChangeHex.getBooleanArray(flag2);
            bools[2]=1;
            flag2=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
        }else{
            byte[] bools=BufChangeHex.getBooleanArray(flag2);
            bools[2]=0;
            flag2=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
        }
    }

    // 手掌跟飞
    public void setPalmFollow(boolean flag){
        if(flag){
            byte[] bools=BufChangeHex.getBooleanArray(flag2);
            bools[3]=1;
            flag2=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
        }else{
            byte[] bools=BufChangeHex.getBooleanArray(flag2);
            bools[3]=0;
            flag2=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
        }
    }

    public void setLock(boolean flag){
    }

    public void stop(boolean flag){

        // Writes the same index 3 of flag2 as setPalmFollow, so each call overwrites the other's
        // setting.
        byte[] bools=BufChangeHex.getBooleanArray(flag2);
        bools[3]=(byte) (flag ? 1 : 0);
        flag2=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);

    }

    // 一键起飞
    public void setOneKeyFly(){
        // Sets index 7 of flag1 and leaves it set, so the bit goes out in every frame until
        // clearFlag1 runs.
        byte[] bools=BufChangeHex.getBooleanArray(flag1);
        bools[7]=1;
        flag1=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
    }

    // 一键返航
    public void rth(){
        byte[] bools=BufChangeHex.getBooleanArray(flag2);
        bools[7]=1;
        flag2=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
    }

    // 清空标识位
    public void clearFlag1(){
        // Clears every index except 3. The noHead bit survives, while bits set by setOneKeyFly,
        // setOneKeyDown, stop(), roll(), calibration() and noHead_old are reset.
        byte[] bools=BufChangeHex.getBooleanArray(flag1);
        bools[0]=0;
        bools[1]=0;
        bools[2]=0;
        bools[4]=0;
        bools[5]=0;
        bools[6]=0;
        bools[7]=0;
        flag1=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
    }

    // 清空标识位
    public void clearFlag2(){
        byte[] bools=BufChangeHex.getBooleanArray(flag2);
        // Only index 7, set by rth, is cleared; the follow, palm-follow and speed bits stay.
        bools[7]=0;
        flag2=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
    }

    public void setSpeed(int speed){

        byte[] bools=BufChangeHex.getBooleanArray(flag2);
        // Indexes 4 and 5 of flag2 form a two-bit field. Speed 0 sets 5=0 and 4=1, speed 1 sets
        // 5=1 and 4=0, and speed 2 sets both to 1. Any other value falls through and flag2 is
        // rewritten unchanged. speedPercent is not touched.
        switch(speed){
            case 0:

                bools[5]=0;
                bools[4]=1;
                break;
            case 1:

                bools[5]=1;
                bools[4]=0;
                break;
            case 2:

                bools[5]=1;
                bools[4]=1;
                break;
        }
        flag2=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
    }

    public void setSpeedLocal(double speed) {

        // Only affects later calls to the single-argument setChannel1/2/4; channel bytes already
        // stored keep their old scaling.
        speedPercent = speed;
    }

    public double getSpeed() {

        return speedPercent;
    }

    // 一键下降
    public void setOneKeyDown(){
        byte[] bools=BufChangeHex.getBooleanArray(flag1);
        bools[6]=1;
        flag1=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
    }

    // 罗盘标定
    public void calibration(){
        byte[] bools=BufChangeHex.getBooleanArray(flag1);
        bools[0]=1;
        flag1=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
    }

    // 停止
    public void stop(){
        byte[] bools=BufChangeHex.getBooleanArray(flag1);
        bools[5]=1;
        flag1=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
    }

    // 翻滚
    public void roll(){
        byte[] bools=BufChangeHex.getBooleanArray(flag1);
        bools[4]=1;
        flag1=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
    }

    public void rollDirect(int mode) {

        // Stored now and applied at packaging time. It stays in effect until set back to 0.
        this.rollMode = mode;
    }

    // 无头
    public void noHead_old(boolean flag){
        if(flag){
            byte[] bools=BufChangeHex.getBooleanArray(flag1);
            // noHead_old uses index 2, which clearFlag1 resets. noHead uses index 3, which
            // clearFlag1 keeps.
            bools[2]=1;
            flag1=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
        }else{
            byte[] bools=BufChangeHex.getBooleanArray(flag1);
            bools[2]=0;
            flag1=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
        }
    }

    public void noHead(boolean flag){
        if(flag){
            byte[] bools=BufChangeHex.getBooleanArray(flag1);
            bools[3]=1;
            flag1=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
        }else{
            byte[] bools=BufChangeHex.getBooleanArray(flag1);
            bools[3]=0;
            flag1=BufChangeHex.getByteFromBit(bools[0], bools[1], bools[2], bools[3], bools[4], bools[5], bools[6], bools[7]);
        }
    }


    public void setTrim1(int trim1) {

        this.trim1 = trim1;
        // Overwrites channel1 with the centre shifted by 40% of the trim offset, which drops the
        // stick value until the next setChannel1 call. Trim 138 gives 10 * 0.4 + 128 = 132, sent
        // as 0x84. Fractions truncate in the cast, so trim 129 gives 128.4, which becomes 128.
        this.channel1 = (byte) (((trim1-128)*0.4)+128);
    }

    public void setTrim2(int trim2) {

        this.trim2 = trim2;
        this.channel2 = (byte) (((trim2-128)*0.4)+128);
    }
    public void setTrim4(int trim4) {

        this.trim4 = trim4;
        this.channel4 = (byte) (((trim4-128)*0.4)+128);
    }

    public byte getChannel1() {

        // Signed byte; mask with 0xFF to read it as 0..255.
        return this.channel1;

    }

    public byte getChannel2() {

        return this.channel2;

    }

    public byte getChannel3() {

        return this.channel3;
    }
    public byte getChannel4() {

        return this.channel4;
    }

    public void setSendNoPer(boolean isOut) {

        this.isSendNoPer = isOut;
    }

    public void setSendNoPer1(boolean isSendNoPer) {

       this.isSendNoPer1 = isSendNoPer;
    }

}
