package de.ellano.pp60pro;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.SystemClock;

import de.ellano.pp60pro.clocks.CkgData;
import de.ellano.pp60pro.clocks.CldData;

public class MainActivity extends Activity implements LocationListener {
    private static CldData cld;
    public static Context context;

    /**
     * Static, so every instance shares it. All commands in the task go to this tag.
     */
    static Tag tag = null;
    DataDevice dataDevice;

    byte[] data;

    /**
     * Background task that writes data to the clock tag and records the outcome in the flags
     * below.
     */
    private class sendDatatoNFCTask extends AsyncTask<Void, Void, Void> {

        // Handle Errors
        private Boolean connected = false;
        private Boolean write_successfull = false;
        /**
         * Only ever set to true within this task, so it stays true after any failed attempt, even
         * if a later retry succeeds.
         */
        private Boolean connection_lost = false;
        byte[] response = {1};
        private Boolean read_successfull = false;
        private Boolean pw_setUnset = false;
        Boolean cldValid = false;

        /**
         * Writes data to the clock tag in a fixed order: read the header blocks, stop if the PIN
         * bit is set, stop unless the request and handled numbers match, write block 0x0F, write
         * data from byte 64 into blocks 0x10 and up, write the config record into blocks 3-6, then
         * acknowledge in block 2. The acknowledgment comes last, so a request is marked handled
         * only after every earlier write succeeded.
         */
        protected void writeSC18XX() {
            long cpt = 0;

            int NBByteToWrite = 0;
            MainActivity.this.publishProgress(0);
            // Pad the data with 0xFF up to a full block of 4 bytes
            NBByteToWrite = data.length;
            // Rounds up to whole 4-byte blocks. 70 bytes become 72, and bytes 70-71 are 0xFF.
            while (NBByteToWrite % 4 != 0) {
                NBByteToWrite++;
            }
            byte[] fullByteArrayToWrite = new byte[NBByteToWrite];

            for (int i = 0; i < NBByteToWrite; i++) {
                if (i < data.length)
                    fullByteArrayToWrite[i] = data[i];
                else
                    fullByteArrayToWrite[i] = (byte) 0xFF;
            }

            String sStartAddr = String.valueOf(0);

            // format hex start address
            sStartAddr = Helper.castHexKeyboard(sStartAddr);
            sStartAddr = Helper.FormatStringAddressStart(sStartAddr, dataDevice);
            byte[] bytStartAddr = Helper.ConvertStringToHexBytes(sStartAddr);

            // format hex number of block choosen
            String sNbOfBlock = String.valueOf(16);

            byte[] bytNbBlk = Helper.ConvertIntTo2bytesHexaFormat(Integer.parseInt(Helper.FormatStringNbBlockInteger(sNbOfBlock,
                    sStartAddr, dataDevice)));

            // Each block is 4 bytes. Reading offset 57 needs at least 15 blocks, and 16 are
            // requested from address 0.
            int NbBytesToRead = bytNbBlk[1] * 4;
            byte[] Read_EEPROM = new byte[NbBytesToRead + 3];
            int incrementAddressStart0 = 0;
            int incrementAddressStart1 = 0;

            int error_counter = 0;

            for (int i = 0; i <= bytNbBlk[1] * 4 - 4; i += 4) {
                // increment sector first address
                byte[] temp = null;
                // i is a byte offset, and the block number is i / 4. With a zero start address, i
                // = 60 reads block {0, 15}.
                incrementAddressStart0 = bytStartAddr[0] + i / 256;
                incrementAddressStart1 = bytStartAddr[1] + i / 4 - (incrementAddressStart0 * 255);
                // A status byte of 1 is retried. With cpt starting at 0, a block gets at most
                // three attempts.
                while (temp == null || (temp[0] == 1 && cpt <= 2)) {
                    temp = NFCCommands.SendReadSingleBlockCommand(tag,
                            new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1}, dataDevice);
                    cpt++;
                }
                cpt = 0;

                // Status 0 means success, and temp[1..4] are the block's four data bytes.
                if (temp[0] == 0) {
                    read_successfull = true;
                    connected = true;
                    error_counter = 0;
                    if (i == 0) {
                        for (int j = 1; j <= 4; j++) {
                            if (temp[0] == 0) {
                                Read_EEPROM[j - 1] = temp[j];
                            } else {
                                Read_EEPROM[j - 1] = (byte) 0xFF;
                            }
                        }

                    } else {
                        for (int j = 1; j <= 4; j++) {
                            if (temp[0] == 0) {
                                Read_EEPROM[i + j - 1] = temp[j];
                            } else {
                                Read_EEPROM[j - 1] = (byte) 0xFF;
                            }
                        }
                    }
                } else {
                    read_successfull = false;
                    connected = false;
                    connection_lost = true;
                    // error_counter counts consecutive failures, and any success resets it. Ten in
                    // a row end the read loop, and unread bytes stay zero in Read_EEPROM.
                    error_counter++;
                    waitms(100);

                    // retry 10 times
                    if (error_counter >= 10)
                        break;
                    if (i != 0)
                        i--;
                    else
                        i = 0;

                }

            }

            // wait 50 ms
            long App_ms = SystemClock.currentThreadTimeMillis();
            // currentThreadTimeMillis counts this thread's running time. The spin keeps the thread
            // busy, so this roughly matches 50 ms of wall time.
            while (50 + App_ms > SystemClock.currentThreadTimeMillis()) {
            }

            // Header offsets: bytes 0-1 are the pointer, low byte first; 3 is the word count; the
            // high nibble of 4 is the postcode table version; 5 is the language version; bit 0 of
            // 6 is the PIN flag; 8 is the request number; 9 is the handled number; 49 is the
            // language; 57 is read as laengengrad_decrease_increase.
            int current_eeprom_pointer = (((int) (Read_EEPROM[1])) << 8) | ((int) (Read_EEPROM[0]));
            int Word_Count = ((int) (Read_EEPROM[3]));
            int PLZTabVer = ((Read_EEPROM[4]) >> 4);
            int Uhrensprache_Version = ((int) (Read_EEPROM[5]));
            int PIN_Code = (Read_EEPROM[6] & 0x01);
            int Uhrensprache = ((int) (Read_EEPROM[49]));
            int cmd_request_no = ((int) (Read_EEPROM[8]));
            int cmd_no = ((int) (Read_EEPROM[9]));
            int laengengrad_decrease_increase = ((int) (Read_EEPROM[57]));

            cldValid = true;

            // Check PIN_code is active
            if (PIN_Code == 1) {
                pw_setUnset = true;
                write_successfull = false;

                connected = false;
                connection_lost = true;
            } else {
                // Check if data already written
                if (cmd_request_no == cmd_no) {
                    // send completed
                    int command = 1;

                    // clock language and bytes 61..63 of the data
                    byte[] EEPROM_Uhrensprache_Blk_In_Arry = {(byte) Uhrensprache, fullByteArrayToWrite[61],
                            fullByteArrayToWrite[62], fullByteArrayToWrite[63]};
                    byte[] EEPROM_Blk_In_Arry = {EEPROM_Uhrensprache_Blk_In_Arry[0], EEPROM_Uhrensprache_Blk_In_Arry[1],
                            EEPROM_Uhrensprache_Blk_In_Arry[2], EEPROM_Uhrensprache_Blk_In_Arry[3]};

                    byte[] address = new byte[2];
                    address[0] = (byte) 0x00;
                    address[1] = (byte) 0x0F;
                    int convToInt = Helper.Convert2bytesHexaFormatToInt(address); // convert start address page/block to integer
                    byte[] PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);
                    error_counter = 0;
                    for (int i = 0; i < EEPROM_Blk_In_Arry.length; i += 4) { // write multiple data
                        incrementAddressStart0 = PtrBlockConvert[0];
                        incrementAddressStart1 = PtrBlockConvert[1];
                        convToInt++;
                        PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);
                        response[0] = 1;
                        while (response[0] == 1 && (cpt <= 2)) {
                            response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1},
                                    new byte[]{EEPROM_Blk_In_Arry[i], EEPROM_Blk_In_Arry[i + 1], EEPROM_Blk_In_Arry[i + 2], EEPROM_Blk_In_Arry[i + 3]}, dataDevice);
                            cpt++;
                        }
                        cpt = 0;
                        if (response[0] == 0) {
                            write_successfull = true;

                            connected = true;
                            error_counter = 0;
                        } else {

                            write_successfull = false;
                            connected = false;
                            connection_lost = true;
                            error_counter++;
                            waitms(100);

                            // retry 10 times
                            if (error_counter >= 10)
                                break;
                            if (i != 0)
                                i -= 4;
                            else
                                i = 0;
                        }

                    }

                    // Each stage runs only if the last write of the stage before it succeeded. A
                    // stage that gives up after ten failures leaves write_successfull false and
                    // skips everything after it.
                    if (write_successfull && connected) {
                        address = new byte[2];
                        address[0] = (byte) (0x00);
                        address[1] = (byte) (0x10);
                        convToInt = Helper.Convert2bytesHexaFormatToInt(address); // convert start address page/block to integer
                        PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);
                        error_counter = 0;

                        // Data offsets equal EEPROM byte offsets: data[64] goes to block 0x10,
                        // data[68] to block 0x11, and so on. Of data[0..60], only bytes 12-16 are
                        // used, and only through the config record.
                        for (int i2 = 64; i2 < NBByteToWrite; i2 += 4) { // write multiple data
                            incrementAddressStart0 = PtrBlockConvert[0];
                            incrementAddressStart1 = PtrBlockConvert[1];
                            convToInt++;
                            PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                            response[0] = 1;
                            while (response[0] == 1 && (cpt <= 2)) {
                                response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1},
                                        new byte[]{fullByteArrayToWrite[i2], fullByteArrayToWrite[i2 + 1], fullByteArrayToWrite[i2 + 2], fullByteArrayToWrite[i2 + 3]}, dataDevice);
                                cpt++;
                            }
                            cpt = 0;
                            // NBByteToWrite must be at least 100, since a smaller size makes the
                            // divisor zero. With 400 bytes the divisor is 4, so i2 = 200 reports
                            // 50.
                            MainActivity.this.publishProgress(i2 / (NBByteToWrite / 100));
                            if (response[0] == 0) {
                                write_successfull = true;

                                connected = true;
                                error_counter = 0;
                            } else {

                                write_successfull = false;
                                connected = false;
                                connection_lost = true;
                                error_counter++;
                                waitms(100);

                                if (error_counter >= 10)
                                    break;
                                if (i2 != 0)
                                    i2 -= 4;
                                else
                                    i2 = 0;
                            }

                        }
                    }

                    int options_txt[] = cld.getOptions();
                    int checkboxen = options_txt[9];
                    int Sprachnummer = 3;

                    if (write_successfull && connected) {
                        // Names are compared with spaces removed. The 14 and 24 easy models get no
                        // config record, only the acknowledgment.
                        if (!CkgData.getClockName().replace(" ", "").equals("SC18.14easy//170414easy")
                                && !CkgData.getClockName().replace(" ", "").equals("SC18.24easy//170424easy")) {
                            if (CkgData.getClockName().replace(" ", "").equals("SC18.10easy//170410easy")
                                    || CkgData.getClockName().replace(" ", "").equals("SC18.20easy//170420easy")) {
                                int sw = 0;

                                // Checkbox bits map to command flags: bit 1 to 0x08, bit 2 to
                                // 0x02, bit 3 to 0x10. Bit 0 (to 0x04) is used only for the other
                                // models. Command always carries 0x01. Checkboxen 0b1010 gives
                                // 0x01 | 0x08 | 0x10 = 0x19.
                                if ((((checkboxen >> 1) & 0x01)) == 1)
                                    command |= 0x08;
                                if ((((checkboxen >> 2) & 0x01)) == 1)
                                    command |= 0x02;
                                if ((((checkboxen >> 3) & 0x01)) == 1)
                                    command |= 0x10;
                                // options_txt[6] values 0, 1, 2, 3 map to 1, 2, 3, 0. Any other
                                // value leaves sw at 0.
                                switch (options_txt[6]) {
                                    case 0:
                                        sw = 1;
                                        break;
                                    case 1:
                                        sw = 2;
                                        break;
                                    case 2:
                                        sw = 3;
                                        break;
                                    case 3:
                                        sw = 0;
                                        break;
                                    default:
                                        break;
                                }

                                int Uhrensprach_Version = Integer.parseInt(MainActivity.this.getString(R.string.Uhrensprach_Version));
                                // Write data: Clock Language
                                int Sprachnummer1;
                                // Byte.parseByte throws NumberFormatException if the resource
                                // value lies outside -128..127. The clock byte was read as a
                                // signed byte, so versions above 127 compare as negative values.
                                if (Uhrensprache_Version == Byte.parseByte(String.valueOf(Uhrensprach_Version)))
                                    Sprachnummer1 = options_txt[13];
                                else
                                    Sprachnummer1 = checkIfLangugaExistsInClock(MainActivity.context, Uhrensprache_Version, options_txt[13]);

                                // Write current systemtime to clock
                                int[] sysTime = getSystemTime();

                                // put system time and clock language into the array and write them to eeprom
                                byte[] ByteArray = new byte[]{fullByteArrayToWrite[12], fullByteArrayToWrite[13], fullByteArrayToWrite[14],
                                        fullByteArrayToWrite[15], fullByteArrayToWrite[16]
                                        , (byte) sw, (byte) Sprachnummer1, (byte) 0x00
                                        , (byte) sysTime[3], (byte) sysTime[4], (byte) sysTime[5],
                                        (byte) (sysTime[0] - 2000), (byte) sysTime[1], (byte) sysTime[2]};

                                // The CRC covers the 14 record bytes and is appended low byte
                                // first. The resulting 16 bytes fill blocks 3-6 (bytes 12-27), so
                                // the location bytes land at offsets 12-16, the same offsets they
                                // have in data. sysTime[0] is stored less 2000 in a single byte.
                                int checksumm = GenerateChecksumCRC16(ByteArray, 0, ByteArray.length);
                                byte[] ByteArrayToWrite = new byte[]{ByteArray[0], ByteArray[1], ByteArray[2],
                                        ByteArray[3], ByteArray[4], ByteArray[5], ByteArray[6], ByteArray[7],
                                        ByteArray[8], ByteArray[9], ByteArray[10], ByteArray[11], ByteArray[12],
                                        ByteArray[13], (byte) (checksumm & 0xFF), (byte) ((checksumm >> 8) & 0xFF)};

                                byte[] address2 = new byte[2];
                                address2[0] = (byte) 0x00;
                                address2[1] = (byte) 0x03;
                                convToInt = Helper.Convert2bytesHexaFormatToInt(address2); // convert start address page/block to integer
                                PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                                error_counter = 0;
                                for (int i = 0; i < ByteArrayToWrite.length; i += 4) { // write multiple data

                                    incrementAddressStart0 = PtrBlockConvert[0];
                                    incrementAddressStart1 = PtrBlockConvert[1];
                                    convToInt++;
                                    PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                                    response[0] = 1;
                                    while ((response[0] == 1) && (cpt <= 2)) {
                                        response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1},
                                                new byte[]{ByteArrayToWrite[i], ByteArrayToWrite[i + 1], ByteArrayToWrite[i + 2], ByteArrayToWrite[i + 3]}, dataDevice);
                                        cpt++;
                                    }
                                    cpt = 0;
                                    if (response[0] == 0) {
                                        write_successfull = true;

                                        connected = true;
                                        error_counter = 0;
                                    } else {

                                        write_successfull = false;
                                        connected = false;
                                        connection_lost = true;
                                        error_counter++;
                                        waitms(100);

                                        if (error_counter >= 10)
                                            break;
                                        if (i != 0)
                                            i -= 4;
                                        else
                                            i = 0;
                                    }

                                }
                            }
                        } else {
                            int sw = 0;

                            if ((checkboxen & 0x01) == 1)
                                command |= 0x04;
                            if ((((checkboxen >> 1) & 0x01)) == 1)
                                command |= 0x08;
                            if ((((checkboxen >> 2) & 0x01)) == 1)
                                command |= 0x02;
                            if ((((checkboxen >> 3) & 0x01)) == 1)
                                command |= 0x10;
                            switch (options_txt[6]) {
                                case 0:
                                    sw = 1;
                                    break;
                                case 1:
                                    sw = 2;
                                    break;
                                case 2:
                                    sw = 3;
                                    break;
                                case 3:
                                    sw = 0;
                                    break;
                                default:
                                    break;
                            }

                            int PLZ_version = Integer.parseInt(MainActivity.this.getString(R.string.PLZTabVer));
                            byte[] PLZKorrodinaten_Array;
                            // use the coordinates from the options if the clock has another postcode table version
                            if (PLZTabVer != Byte.parseByte(String.valueOf(PLZ_version)) && options_txt[0] != 0) {
                                int temp_laengengrad = options_txt[4];
                                int temp_breitengrad = options_txt[3];
                                int temp_gmt = options_txt[5];
                                int temp_Land_Koor_GPS = options_txt[0];
                                if (temp_Land_Koor_GPS == 0)
                                    temp_Land_Koor_GPS = 1;
                                if (options_txt[8] == 1)
                                    temp_laengengrad *= -1;
                                if (options_txt[7] == 1)
                                    temp_breitengrad *= -1;
                                if (options_txt[11] == 1)
                                    temp_gmt *= -1;
                                // Flags 8, 7 and 11 negate longitude, latitude and gmt. Longitude
                                // is stored as 16 bits, low byte first. Latitude and gmt are cut
                                // to one byte, so negative values become two's complement, e.g. -5
                                // becomes 0xFB.
                                PLZKorrodinaten_Array = new byte[]{(byte) temp_Land_Koor_GPS, (byte) temp_breitengrad,
                                        (byte) (temp_laengengrad & 0xFF), (byte) ((temp_laengengrad >> 8) & 0xFF),
                                        (byte) temp_gmt};
                            } else {
                                PLZKorrodinaten_Array = new byte[]{fullByteArrayToWrite[12], fullByteArrayToWrite[13],
                                        fullByteArrayToWrite[14], fullByteArrayToWrite[15], fullByteArrayToWrite[16]};
                            }

                            // In this branch, a clock with a different language version keeps
                            // Sprachnummer at 3.
                            int Uhrensprach_Version = Integer.parseInt(MainActivity.this.getString(R.string.Uhrensprach_Version));
                            // Write data: Clock Language
                            if (Uhrensprache_Version == Byte.parseByte(String.valueOf(Uhrensprach_Version)))
                                Sprachnummer = options_txt[13];

                            // Write current systemtime to clock
                            int[] sysTime = getSystemTime();

                            // put system time and clock language into the array and write them to eeprom
                            byte[] ByteArray = new byte[]{PLZKorrodinaten_Array[0], PLZKorrodinaten_Array[1],
                                    PLZKorrodinaten_Array[2], PLZKorrodinaten_Array[3], PLZKorrodinaten_Array[4]
                                    , (byte) sw, (byte) Sprachnummer, (byte) 0x00
                                    , (byte) sysTime[3], (byte) sysTime[4], (byte) sysTime[5],
                                    (byte) (sysTime[0] - 2000), (byte) sysTime[1], (byte) sysTime[2]};

                            // Same record layout as the other branch: 5 location bytes, sw,
                            // language, a zero byte, six time bytes, then the CRC low byte first.
                            int checksumm = GenerateChecksumCRC16(ByteArray, 0, ByteArray.length);
                            byte[] ByteArrayToWrite = new byte[]{ByteArray[0], ByteArray[1], ByteArray[2],
                                    ByteArray[3], ByteArray[4], ByteArray[5], ByteArray[6], ByteArray[7],
                                    ByteArray[8], ByteArray[9], ByteArray[10], ByteArray[11], ByteArray[12],
                                    ByteArray[13], (byte) (checksumm & 0xFF), (byte) ((checksumm >> 8) & 0xFF)};

                            byte[] address2 = new byte[2];
                            address2[0] = (byte) 0x00;
                            address2[1] = (byte) 0x03;
                            convToInt = Helper.Convert2bytesHexaFormatToInt(address2); // convert start address page/block to integer
                            PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                            error_counter = 0;
                            for (int i = 0; i < ByteArrayToWrite.length; i += 4) { // write multiple data

                                incrementAddressStart0 = PtrBlockConvert[0];
                                incrementAddressStart1 = PtrBlockConvert[1];
                                convToInt++;
                                PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                                response[0] = 1;
                                while ((response[0] == 1) && (cpt <= 2)) {
                                    response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1},
                                            new byte[]{ByteArrayToWrite[i], ByteArrayToWrite[i + 1], ByteArrayToWrite[i + 2], ByteArrayToWrite[i + 3]}, dataDevice);
                                    cpt++;
                                }
                                cpt = 0;
                                if (response[0] == 0) {
                                    write_successfull = true;

                                    connected = true;
                                    error_counter = 0;
                                } else {

                                    write_successfull = false;
                                    connected = false;
                                    connection_lost = true;
                                    error_counter++;
                                    waitms(100);

                                    if (error_counter >= 10)
                                        break;
                                    if (i != 0)
                                        i -= 4;
                                    else
                                        i = 0;
                                }

                            }
                        }

                    }

                    if (write_successfull && connected) {
                        // acknowledge the command request
                        byte[] ByteArray = new byte[]{(byte) cmd_request_no, (byte) (cmd_no + 1), (byte) (command & 0xFF), (byte) ((command >> 8) & 0xFF)};
                        byte[] ByteArrayToWrite = new byte[]{ByteArray[0], ByteArray[1], ByteArray[2], ByteArray[3]};

                        byte[] address2 = new byte[2];
                        address2[0] = (byte) 0x00;
                        address2[1] = (byte) 0x02;
                        convToInt = Helper.Convert2bytesHexaFormatToInt(address2); // convert start address page/block to integer
                        PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                        error_counter = 0;
                        for (int i = 0; i < ByteArrayToWrite.length; i += 4) { // write multiple data

                            incrementAddressStart0 = PtrBlockConvert[0];
                            incrementAddressStart1 = PtrBlockConvert[1];
                            convToInt++;
                            PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                            response[0] = 1;
                            while ((response[0] == 1) && (cpt <= 2)) {
                                response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1},
                                        new byte[]{ByteArrayToWrite[i], ByteArrayToWrite[i + 1], ByteArrayToWrite[i + 2], ByteArrayToWrite[i + 3]}, dataDevice);
                                cpt++;
                            }

                            cpt = 0;
                            if (response[0] == 0) {
                                write_successfull = true;

                                connected = true;
                                error_counter = 0;
                            } else {

                                write_successfull = false;
                                connected = false;
                                connection_lost = true;
                                error_counter++;
                                waitms(100);

                                // Ten failures here return at once. Since this is the last stage,
                                // the effect matches a break.
                                if (error_counter >= 10)
                                    return;
                                if (i != 0)
                                    i -= 4;
                                else
                                    i = 0;
                            }

                        }
                    }
                    return;
                }
                write_successfull = false;
                connected = false;
                connection_lost = true;
            }
        }

        /**
         * Busy-waits for about mS milliseconds of this thread's running time and blocks the
         * calling thread meanwhile.
         */
        protected void waitms(int mS) {
            long App_ms = SystemClock.currentThreadTimeMillis();

            while (mS + App_ms > SystemClock.currentThreadTimeMillis()) {

            }

        }
    }
}
