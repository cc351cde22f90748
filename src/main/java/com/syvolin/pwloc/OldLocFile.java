package com.syvolin.pwloc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class containing data for locfile
 */
public class OldLocFile {

    // the quoted text of each entry
    public String[] tls;

    // the keys of each entry
    public String[] locs;

    // one line of a localized file: loc code and text, each quoted, with quotes inside doubled
    private static final Pattern LTF_LINE = Pattern.compile(
            "\\G\"([^\"]*+(?:\"\"[^\"]*+)*+)\";\"([^\"]*+(?:\"\"[^\"]*+)*+)\"(?:\\r?\\n|\\z)");

    private OldLocFile() {}

    // loads in loc file, returns null on error
    public static OldLocFile load(File locfile) {

        // allocate the data and read in the lines
        boolean error = false;
        boolean seen_first = false;
        boolean seen_last = false;
        OldLocFile result = new OldLocFile();
        BufferedReader br = null;

        // read until we get to end; entries are the lines after the first one up to "}"
        try {
            ArrayList<String> loclist = new ArrayList<String>();
            ArrayList<String> tlslist = new ArrayList<String>();
            br = new BufferedReader(new InputStreamReader(new FileInputStream(locfile), "UTF-8"));
            while (true) {
                String line = br.readLine();
                if (line == null)
                    break;
                if (seen_first && !seen_last) {
                    if (line.equals("}")) {
                        seen_last = true;
                    } else {
                        // A line with no '=' makes indexOf return -1 and substring throw, so the
                        // load returns null.
                        String sloc = line.substring(0, line.indexOf('=')).trim();
                        // Text is taken between the first and last apostrophe. A line with one
                        // apostrophe or none makes substring throw, so the whole load returns
                        // null.
                        String stl = line.substring(line.indexOf('\'') + 1, line.lastIndexOf('\''));
                        loclist.add(sloc);
                        // "*/" in the file stands for an apostrophe
                        tlslist.add(stl.replace("*/", "'"));
                    }
                }
                // Set after the check, so the first line is always skipped, whatever it holds.
                // Lines after "}" are ignored.
                seen_first = true;
            }
            // The two arrays stay index-aligned; entry i of locs is the key for tls[i].
            result.locs = new String[loclist.size()];
            loclist.toArray(result.locs);
            result.tls = new String[tlslist.size()];
            tlslist.toArray(result.tls);
        } catch (Exception ex) {
            error = true;
        }
        try {
            // If the file could not be opened, br is null here and the NullPointerException is
            // swallowed.
            br.close();
        } catch (Exception ex) {
        }

        // return the output we collected
        return error ? null : result;
    }

    // loads in a localized file (LTF) as Data.build writes it, returns null on error
    public static OldLocFile loadLocalized(File ltffile) {
        OldLocFile result = new OldLocFile();
        try {
            String text = new String(Files.readAllBytes(ltffile.toPath()), "UTF-8");
            // the byte order mark comes first, then the header line, then one line per loc; a
            // text may hold line breaks inside its quotes
            if (text.startsWith("\ufeff"))
                text = text.substring(1);
            Matcher m = LTF_LINE.matcher(text);
            if (!m.find() || !m.group(1).equals("Suit Localization File"))
                return null;
            int end = m.end();
            ArrayList<String> loclist = new ArrayList<String>();
            ArrayList<String> tlslist = new ArrayList<String>();
            while (m.find()) {
                loclist.add(m.group(1).replace("\"\"", "\""));
                tlslist.add(m.group(2).replace("\"\"", "\""));
                end = m.end();
            }
            // anything after the last whole line is no LTF
            if (end != text.length())
                return null;
            result.locs = new String[loclist.size()];
            loclist.toArray(result.locs);
            result.tls = new String[tlslist.size()];
            tlslist.toArray(result.tls);
        } catch (Exception ex) {
            return null;
        }
        return result;
    }

}
