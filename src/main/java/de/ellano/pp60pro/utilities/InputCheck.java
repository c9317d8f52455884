/*
 * Helpers for naming files and checking user input. Names are trimmed and given a .cld suffix, a
 * directory is searched for that name and its numbered copies, typed text is limited to letters
 * and digits, and a selection array is tested for having nothing selected. checkIfFileNameExists
 * normalises the name with addCldIfNotPresent before getNameFilter builds the match, so the filter
 * always sees the suffixed form.
 */
package de.ellano.pp60pro.utilities;

import android.text.InputFilter;
import android.text.Spanned;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class InputCheck {

    public static int checkIfFileNameExists(String newName, File externalFilesDir){
        newName =addCldIfNotPresent(newName);
        FilenameFilter filter = getNameFilter(newName);
        // File.list returns null when the directory cannot be listed, and that counts as 0.
        // Otherwise the count includes the exact name and each copy such as name(2).cld.
        String[] ret = externalFilesDir.list(filter);
        return (ret==null?0:ret.length);
    }

    private static FilenameFilter getNameFilter(String name1){
        // Kept before the suffix is cut off, so the exact-name test compares against the full
        // name, ignoring case.
        final String filterValue = name1;
        if(name1.regionMatches(name1.length()-4, ".cld", 0, 4)){
            name1 = name1.substring(0, name1.length()-4);
        }
        // matches numbered copies such as "name(1).cld"; the name itself is plain text
        final Pattern pattern = Pattern.compile(Pattern.quote(name1) + "\\([0-9]{1,3}\\).cld");

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File directory, String fileName) {
                return (pattern.matcher(fileName).matches()||fileName.equalsIgnoreCase(filterValue));
            }
        };
        return filter;
    }

    public static String addCldIfNotPresent(String newFileName){
        // Trailing spaces go first, so "plan " becomes "plan.cld" rather than "plan .cld".
        while(newFileName.endsWith(" "))
            newFileName =newFileName.substring(0,newFileName.length()-1);

        if(!newFileName.regionMatches(newFileName.length()-4, ".cld", 0, 4))
            newFileName+=".cld";
        return newFileName;

    }

    // returns an InputFilter that rejects input containing anything other than letters or digits
    public static InputFilter getInputFilter(){
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++){
                    // One failing character makes the filter return "", which drops the whole
                    // inserted chunk; null keeps the input as typed.
                    if(!Character.isLetterOrDigit(source.charAt(i)))
                        return "";
                }
                return null;
            }
        };
        return filter;
    }

    /** checks whether none of the items in the selection is selected */
    public static boolean allSelectionDismissed(boolean[] selection){
        boolean result = true;
        for (boolean aSelection : selection) {
            if (aSelection) {
                result = false;
                break;
            }
        }
        return result;
    }
}
