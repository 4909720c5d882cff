/*
 * Wraps a file name and tests other names against it or its numbered copies, so "report.txt"
 * matches "report.txt" and "report(2).txt". Equality and hashing use only the name, which lets
 * callers deduplicate instances in lists.
 */
package net.cyviro.paracryptor.paracryptor;

import java.util.regex.Pattern;

class FileRegExp {
    private final String mFileName;
    private Pattern mPattern;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileRegExp that = (FileRegExp) o;
        return mFileName.equals(that.mFileName);
    }

    @Override
    public int hashCode() {
        return mFileName.hashCode();
    }

    public FileRegExp(String name) {
        mFileName = name;
    }

    public boolean matches(String name) {
        // The pattern is compiled on the first call and then cached.
        if(mPattern == null) {
            final StringBuilder strBuild = new StringBuilder(mFileName);
            int idx = strBuild.lastIndexOf(".");
            int endChars;
            if(idx >= 0) {
                endChars = strBuild.length() - idx;
                // With a short extension the "(n)" goes before the dot; otherwise, or when there
                // is no dot, it goes after the whole name, so "notes" matches "notes(3)".
                if(endChars <= 10) {
                    String baseFileName = strBuild.substring(0, idx);
                    String ext = strBuild.substring(idx+1, strBuild.length());
                    // The \Q and \E quoting makes regex characters in names, such as "+" or "(",
                    // match themselves.
                    mPattern = Pattern.compile(String.format("\\Q%s\\E\\.\\Q%s\\E|\\Q%s\\E\\(\\d+\\)\\.\\Q%s\\E", baseFileName, ext, baseFileName, ext));
                }
                else mPattern = Pattern.compile(String.format("\\Q%s\\E|\\Q%s\\E\\(\\d+\\)", mFileName, mFileName));
            }
            else mPattern = Pattern.compile(String.format("\\Q%s\\E|\\Q%s\\E\\(\\d+\\)", mFileName, mFileName));
        }
        // matches() requires the whole name to match, so "xreport.txt" is rejected.
        return mPattern.matcher(name).matches();
    }
}
