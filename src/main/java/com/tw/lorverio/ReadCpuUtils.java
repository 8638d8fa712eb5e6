/*
 * Finds the CPU temperature by scanning the kernel thermal zones for one whose type text contains
 * "cpu" and returning the number in that zone's temp file. Any failure is logged and leaves 0, or
 * the value parsed so far.
 */
package com.tw.lorverio;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

public class ReadCpuUtils {
    public static float getCpuTemp() {
        float cpuTemp = 0;

        BufferedReader br = null;
        try {
            File dir = new File("/sys/class/thermal/");
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    //Regular expression
                    return Pattern.matches("thermal_zone[0-9]+", pathname.getName());
                }
            });
            String cpuType = null;
            // Zone directories are opened by index from 0 to the count of matching entries minus
            // 1. When several zones match "cpu", the last one read gives the result.
            for (int i = 0, SIZE = files.length; i < SIZE; i++) {
                if (br != null) br.close();
                br = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone" + i + "/type"));
                String s = br.readLine();
                if (s != null) cpuType = s;
                if (!TextUtils.isEmpty(cpuType) && cpuType.contains("cpu")) {
                    br.close();
                    br = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone" + i + "/temp"));
                    String temp = br.readLine();
                    if (temp != null) {
                        // The raw number is returned unscaled; MainActivity divides it by 1000
                        // unless isT3Platform is set. A line that is not a number throws and ends
                        // the scan.
                        cpuTemp = Long.parseLong(temp);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("TextProgressBar", "getCpuTemp: " + e.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Log.e("TextProgressBar", "getCpuTemp: " + e.getMessage());
            }
        }

        return cpuTemp;
    }
}
