package de.ellano.pp60pro;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationListener;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.SystemClock;
import de.ellano.pp60pro.clocks.CldData;

public class MainActivity extends Activity implements LocationListener
{

    static Tag tag = null;
    private static Boolean SC18_easy = false;
    private Intent i;
    byte[] data;
    DataDevice dataDevice;
    private static CldData cld;
    private int cmd_WS;
    private int cmd_app;
    private int cmd_sc;

    /**
     * Background task that writes the prepared data, location, time and config blocks to the tag;
     * the Boolean fields record the outcome of the last block command.
     */
    private class sendDatatoNFCTask extends AsyncTask<Void, Void, Void> {

        int[] TimeDate;
        private Boolean connected = false;
        private Boolean write_successfull = false;
        private Boolean connection_lost = false;
        byte[] response =
        { 1 };
        private Boolean pw_setUnset = false;
        Boolean cldValid = false;

        /**
         * Reads blocks 0x10, 0x1B and 0x20, then writes data from 0x11 upward, optionally
         * location, then time and finally config back into block 0x10. Any failed command ends the
         * remaining write steps.
         */
        protected void writeSC1813()
        {
            long cpt = 0;

            publishProgress(0);
            byte[] startAddress1 =
            { 0, 0x10 };
            byte[] FinalResponse = new byte[4];
            byte[] temp = null;

            // each read is retried while the tag answers with an error, up to three times
            int incrementAddressStart0 = startAddress1[0];
            int incrementAddressStart1 = startAddress1[1];
            // Only an answer starting with 1 counts toward the three-try limit; a null answer
            // repeats the read regardless of cpt.
            do
            {
                temp = NFCCommands.SendReadSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, dataDevice);

                cpt++;
            }
            while ((temp == null || (temp[0] == 1 && cpt <= 2)));
            cpt = 0;

            // Byte 0 of the answer is the status; 0 means success and bytes 1..4 hold the block.
            if (temp[0] != 0) // read-command not successfull
            {
                connected = false;
                connection_lost = true;
            }

            // A failed read fills the copy with 0xFF so later comparisons see a defined value.
            for (int j = 1; j <= 4; j++)
            {
                if (temp[0] == 0)
                {
                    FinalResponse[j - 1] = temp[j];
                }
                else
                    FinalResponse[j - 1] = (byte) -1;
            }
            // "delay" for ~ 50ms before reading the next block
            long App_ms = SystemClock.currentThreadTimeMillis();
            while (((long) (App_ms + 50)) > SystemClock.currentThreadTimeMillis());

            startAddress1 = new byte[] { (byte) 0, (byte) 0x1B };
            byte[] Config_SWVer_PLZTabVer = new byte[4];
            temp = null;

            incrementAddressStart0 = startAddress1[0];
            incrementAddressStart1 = startAddress1[1];
            do
            {
                temp = NFCCommands.SendReadSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, dataDevice);

                cpt++;
            }
            while ((temp == null || (temp[0] == 1 && cpt <= 2)));
            cpt = 0;

            if (temp[0] != 0) // read-command not successfull
            {
                connected = false;
                connection_lost = true;
            }

            for (int j = 1; j <= 4; j++)
            {
                if (temp[0] == 0)
                {
                    Config_SWVer_PLZTabVer[j - 1] = temp[j];
                }
                else
                    Config_SWVer_PLZTabVer[j - 1] = (byte) -1;
            }

            // "delay" for ~ 50ms before reading the next block
            App_ms = SystemClock.currentThreadTimeMillis();
            while (((long) (App_ms + 50)) > SystemClock.currentThreadTimeMillis());

            // read 4 Bytes to check if PW protection activated

            startAddress1 = new byte[] { (byte) 0, (byte) 0x20 };
            byte[] Read_PW_Protect = new byte[4];
            temp = null;

            incrementAddressStart0 = startAddress1[0];
            incrementAddressStart1 = startAddress1[1];
            do
            {
                temp = NFCCommands.SendReadSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, dataDevice);

                cpt++;
            }
            while ((temp == null || (temp[0] == 1 && cpt <= 2)));
            cpt = 0;

            if (temp[0] != 0) // read-command not successfull
            {
                connected = false;
                connection_lost = true;
            }

            for (int j = 1; j <= 4; j++)
            {
                if (temp[0] == 0)
                {
                    Read_PW_Protect[j - 1] = temp[j];
                }
                else
                    Read_PW_Protect[j - 1] = (byte) -1;
            }
            // "delay" for ~ 50ms before reading the next block
            App_ms = SystemClock.currentThreadTimeMillis();
            while (((long) (App_ms + 50)) > SystemClock.currentThreadTimeMillis());

            // This runs even when an earlier read failed, so a 0xFF byte is not read as
            // protection.
            if (Read_PW_Protect[0] == 1) // PW protected
            {
                pw_setUnset = true;
                write_successfull = false;
                connected = false;
                connection_lost = true;
            }

            // cldValid is set before the early return, so it is true even when nothing is written.
            cldValid = true;
            // Bytes 0 and 1 of block 0x10 must be equal to continue; after a failed read both are
            // 0xFF, but connection_lost still stops here.
            if (FinalResponse[0] != FinalResponse[1] || pw_setUnset || connection_lost)
            {
                return;
            }

            int NBByteToWrite = data.length;
            if (!SC18_easy)
            {
                // For example, 106 bytes become 108, or 27 blocks.
                while (NBByteToWrite % 4 != 0)
                {
                    // pad to a multiple of the 4-byte block size
                    NBByteToWrite++;
                }
            }
            else if (SC18_easy)
            {
                // Set size to 107 for SC18 writing (easy write)
                NBByteToWrite = 107;
                // 107 is padded to 108 here.
                while (NBByteToWrite % 4 != 0)
                {
                    NBByteToWrite++;
                }
            }
            // Padding bytes are 0xFF.
            final byte[] fullByteArrayToWrite = new byte[NBByteToWrite];
            for (int j = 0; j < NBByteToWrite; j++)
            {
                if (j < data.length)
                {
                    fullByteArrayToWrite[j] = data[j];
                }
                else
                    fullByteArrayToWrite[j] = (byte) -1;
            }

            startAddress1 = new byte[] { 0, (byte) 0x11 };
            int intAddress2Write = Helper.Convert2bytesHexaFormatToInt(startAddress1);
            byte[] bytAddress = Helper.ConvertIntTo2bytesHexaFormat(intAddress2Write);

            // Writing starts at data byte 68 in block 0x11, one block per 4 bytes. With 108 bytes
            // that is ten blocks, 0x11 to 0x1A. Bytes 0..67 are not sent. With 68 bytes or fewer
            // the loop never runs, write_successfull stays false and every later step is skipped.
            for (int i = 68; i < NBByteToWrite; i += 4)
            {
                incrementAddressStart0 = bytAddress[0];
                incrementAddressStart1 = bytAddress[1];
                intAddress2Write++;
                bytAddress = Helper.ConvertIntTo2bytesHexaFormat(intAddress2Write);
                response[0] = 1;
                do {
                    response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, new byte[] { fullByteArrayToWrite[i], fullByteArrayToWrite[i + 1], fullByteArrayToWrite[i + 2], fullByteArrayToWrite[i + 3] }, dataDevice);

                    cpt++;
                }
                while ((response[0] == 1 && cpt <= 2));
                cpt = 0;

                // With 108 bytes the divisor is 1, so the published values are 68, 72 ... 104.
                publishProgress(i / (NBByteToWrite / 100));
                if (response[0] != 0) // write-command not successfull
                {
                    write_successfull = false;
                    connected = false;
                    connection_lost = true;
                    break;
                }
                write_successfull = true;
                connected = true;
            }
            // Byte.parseByte throws NumberFormatException if the resource value lies outside
            // -128..127.
            final int PLZ_version = Integer.parseInt(getString(R.string.PLZTabVer));

            // The location block is written only when byte 3 of block 0x1B differs from the
            // resource value.
            if (Config_SWVer_PLZTabVer[3] != Byte.parseByte(String.valueOf(PLZ_version)) && !connection_lost && write_successfull)
            {
                // write location, GMT offset and sw option from the CLD, followed by a CRC16 checksum
                if (SC18_easy)
                {
                    // startAddress1 already holds 0x11 in both modes, so these 8 bytes rewrite
                    // blocks 0x11 and 0x12 and replace data bytes 68..75 written above.
                    startAddress1 = new byte[] { 0, (byte) 0x11 };
                }

                intAddress2Write = Helper.Convert2bytesHexaFormatToInt(startAddress1);
                bytAddress = Helper.ConvertIntTo2bytesHexaFormat(intAddress2Write);

                int[] options_txt = cld.getOptions();

                int sw = 0;
                // Values other than 0..3 leave sw at 0, the same as 3.
                switch (options_txt[6])
                {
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
                }
                int temp_laengengrad = options_txt[4];
                int temp_breitengrad = options_txt[3];
                int temp_gmt = options_txt[5];

                if (options_txt[8] == 1)
                {
                    temp_laengengrad = temp_laengengrad * -1;
                }
                if (options_txt[7] == 1)
                {
                    temp_breitengrad = temp_breitengrad * -1;
                }
                if (options_txt[11] == 1)
                {
                    temp_gmt = temp_gmt * -1;
                }

                // Latitude and GMT keep only their low 8 bits as two's complement; longitude takes
                // two bytes, low first. For example, longitude -7 gives 0xF9, 0xFF.
                byte[] ByteArray =
                { 1, (byte) temp_breitengrad,
                        (byte) (temp_laengengrad & 0x000000FF),
                        (byte) ((temp_laengengrad >> 8) & 0x000000FF),
                        (byte) temp_gmt,
                        (byte) sw };

                int checksumm = GenerateChecksumCRC16(ByteArray, 0, ByteArray.length);

                // The CRC16 goes after the six data bytes, low byte first, filling exactly two
                // blocks.
                byte[] ByteArrayToWrite =
                { ByteArray[0], ByteArray[1],
                        ByteArray[2], ByteArray[3], ByteArray[4], ByteArray[5],
                        (byte) (checksumm & 0x000000FF),
                        (byte) ((checksumm >> 8) & 0x000000FF) };

                for (int i = 0; i < 8; i += 4)
                {
                    incrementAddressStart0 = bytAddress[0];
                    incrementAddressStart1 = bytAddress[1];
                    intAddress2Write++;
                    bytAddress = Helper.ConvertIntTo2bytesHexaFormat(intAddress2Write);
                    response[0] = 1;
                    do {
                        response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, new byte[] { ByteArrayToWrite[i], ByteArrayToWrite[i + 1], ByteArrayToWrite[i + 2], ByteArrayToWrite[i + 3] }, dataDevice);

                        cpt++;
                    }
                    while ((response[0] == 1 && cpt <= 2));
                    cpt = 0;

                    if (response[0] != 0) // write-command not successfull
                    {
                        write_successfull = false;
                        connected = false;
                        connection_lost = true;
                        break;
                    }
                    write_successfull = true;
                    connected = true;
                }
            }

            // NOW Writing current Time&Date:

            if (!connection_lost && write_successfull)
            // write time/date only if the previous writes succeeded
            {
                // Only easy mode moves the start to 0x15; otherwise startAddress1 is still 0x11
                // and the time overwrites the blocks at 0x11 and 0x12.
                if (SC18_easy)
                {
                    startAddress1 = new byte[] { 0, (byte) 0x15 };
                }

                intAddress2Write = Helper.Convert2bytesHexaFormatToInt(startAddress1);
                bytAddress = Helper.ConvertIntTo2bytesHexaFormat(intAddress2Write);

                TimeDate = getSystemTime();

                // TimeDate[0] is stored as its offset from 2000, and only the low 8 bits of each
                // value are kept.
                byte[] ByteArray =
                { (byte) TimeDate[3], (byte) TimeDate[4], (byte) TimeDate[5], (byte) (TimeDate[0] - 2000), (byte) TimeDate[1], (byte) TimeDate[2] };

                int checksumm = GenerateChecksumCRC16(ByteArray, 0, ByteArray.length);

                byte[] ByteArrayToWrite =
                { (byte) TimeDate[3], (byte) TimeDate[4], (byte) TimeDate[5], (byte) (TimeDate[0] - 2000), (byte) TimeDate[1], (byte) TimeDate[2], (byte) (checksumm & 0x000000FF), (byte) ((checksumm >> 8) & 0x000000FF) };
                for (int i = 0; i < ByteArrayToWrite.length; i += 4)
                {
                    incrementAddressStart0 = bytAddress[0];
                    incrementAddressStart1 = bytAddress[1];
                    intAddress2Write++;
                    bytAddress = Helper.ConvertIntTo2bytesHexaFormat(intAddress2Write);
                    response[0] = 1;
                    do {
                        response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, new byte[] { ByteArrayToWrite[i], ByteArrayToWrite[i + 1], ByteArrayToWrite[i + 2], ByteArrayToWrite[i + 3] }, dataDevice);

                        cpt++;
                    }
                    while ((response[0] == 1 && cpt <= 2));
                    cpt = 0;

                    if (response[0] != 0) // write-command not successfull
                    {
                        write_successfull = false;
                        connected = false;
                        connection_lost = true;
                        break;
                    }
                    write_successfull = true;
                    connected = true;
                }
            }

            if (!connection_lost && write_successfull)
            // write config only if the previous writes succeeded
            {
                if (SC18_easy)
                {
                    startAddress1 = new byte[] { 0, (byte) 0x10 };
                }
                // Config goes back into block 0x10, the block read first, in a single write.
                bytAddress = Helper.ConvertIntTo2bytesHexaFormat(Helper.Convert2bytesHexaFormatToInt(startAddress1));
                incrementAddressStart0 = bytAddress[0];
                incrementAddressStart1 = bytAddress[1];

                // map the option value to the WS bits, lowest bit is always set
                cmd_WS = 0;
                switch (cld.getOptions()[9])
                {
                    case 1:
                        cmd_WS = 4;
                        break;
                    case 2:
                        cmd_WS = 8;
                        break;
                    case 3:
                        cmd_WS = 12;
                        break;
                    case 4:
                        cmd_WS = 2;
                        break;
                    case 5:
                        cmd_WS = 6;
                        break;
                    case 6:
                        cmd_WS = 10;
                        break;
                    case 7:
                        cmd_WS = 14;
                        break;

                }
                // Bit 0 is always set, so cmd_WS lies in 1..15. Option values 0 or above 7 give 1.
                cmd_WS = cmd_WS + 1;
                // Byte 1 is written one higher than read and wraps: 0x05 becomes 0x06, 0xFF
                // becomes 0x00. Byte 1 then differs from byte 0, so a repeat run returns at the
                // equality check unless the two bytes match again.
                cmd_app = FinalResponse[1] + 1;
                cmd_sc = FinalResponse[0];

                // Since cmd_WS is at most 15, shifting it right by 7 always yields 0 for the
                // fourth byte.
                byte[] ByteArrayToWrite =
                { (byte) cmd_sc, (byte) cmd_app, (byte) (cmd_WS & 0x000000FF), (byte) ((cmd_WS >> 7) & 0x000000FF) };

                response[0] = 1;
                do
                {
                    response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, new byte[] { ByteArrayToWrite[0], ByteArrayToWrite[1], ByteArrayToWrite[2], ByteArrayToWrite[3] }, dataDevice);

                    cpt++;
                }
                while ((response[0] == 1 && cpt <= 2));
                cpt = 0;

                if (response[0] != 0) // write-command not successfull
                {
                    write_successfull = false;
                    connected = false;
                    connection_lost = true;
                }
                else
                {
                    write_successfull = true;
                    connected = true;
                }

            }
        }
    }

}
