/*
 * Parses a SIP NOTIFY with a multipart body into its parts, each with its own headers and body.
 * parse checks the request line and reads the boundary parameter from the Content-Type header.
 * split then cuts the body at each boundary delimiter, and Chunk.parse splits each part into
 * headers and body at the first blank line. Parts are kept in arrival order and can be read by
 * index or looked up by their bare Content-ID.
 */
package com.dalromex.easicall.rlmi;

import com.dalromex.easicall.util.SipCommand;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RlmiNotify {

    private SipCommand mSipCommand;
    private Chunk[] mChunks;

    private RlmiNotify(SipCommand command, Chunk[] chunks) {
        mSipCommand = command;
        mChunks = chunks;
    }

    public int getChunksCount() {
        return mChunks.length;
    }

    public Chunk getChunk(int index) {
        return mChunks[index];
    }

    public SipCommand getSipCommand() {
        return mSipCommand;
    }

    /**
     * Any failure other than ParseException, such as a part with no blank line, is rewrapped as a
     * ParseException at offset 0, so callers handle one exception type.
     */
    public static RlmiNotify parse(String input) throws ParseException {
        try {
            SipCommand command = SipCommand.parse(input);
            if (!command.getRequestLine().startsWith("NOTIFY")) {
                throw new ParseException("Not NOTIFY", 0);
            }

            String boundary = SipCommand.getParamValue(
                    command.getHeaderValue("Content-Type"), "boundary");

            Chunk[] chunks = split(command.getBody(), boundary);

            return new RlmiNotify(command, chunks);
        } catch (ParseException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException(e.toString(), 0);
        }
    }

    /**
     * Each part runs from just after "--boundary\r\n" up to the next start delimiter or, for the
     * last part, up to "--boundary--". With boundary "b", the body "--b\r\nX\r\n--b\r\nY\r\n--b--"
     * gives the parts "X\r\n" and "Y\r\n", each keeping the CRLF before the next delimiter. Text
     * before the first delimiter is ignored, and a part with no delimiter after it is dropped.
     */
    private static Chunk[] split(String body, String boundary) {
        ArrayList<String> chunks = new ArrayList<String>(5);
        int chunkStartIndex = 0;
        String chunkStartBoundary = String.format("--%s\r\n", boundary);
        String chunkEndBoundary = String.format("--%s--", boundary);

        int lastIndex = body.length() - 1;

        do {
            chunkStartIndex = body.indexOf(chunkStartBoundary, chunkStartIndex);
            if (chunkStartIndex < 0 || chunkStartIndex >= lastIndex)
                break;

            int chunkEndIndex = body.indexOf(chunkStartBoundary, chunkStartIndex + 1);
            if (chunkEndIndex < 0) {
                // check for last
                chunkEndIndex = body.indexOf(chunkEndBoundary, chunkStartIndex + 1);
                if (chunkEndIndex < 0) {
                    // should not happen really
                    break;
                }
            }

            String chunk = body.substring(chunkStartIndex + chunkStartBoundary.length(),
                    chunkEndIndex);
            chunks.add(chunk);

            // The next search starts at the delimiter that ended this part, so that delimiter
            // becomes the next part's start; the loop ends once no start delimiter is found from
            // there.
            chunkStartIndex = chunkEndIndex;

        } while (true);

        Chunk[] chunksArray = new Chunk[chunks.size()];

        for (int i = 0; i < chunksArray.length; i++) {
            chunksArray[i] = Chunk.parse(chunks.get(i));
        }

        return chunksArray;
    }

    /**
     * The given cid is compared with the Content-ID after its brackets are removed, so it is
     * passed bare; null is returned when no part matches.
     */
    public Chunk getChunkById(String cid) {
        for (Chunk chunk: mChunks) {
            String chunkContentId = chunk.getContentId();
            if (cid.equals(chunkContentId))
                return chunk;
        }
        return null;
    }

    public static class Chunk {

        private Map<String, SipCommand.Header> mHeaders;
        private String mBody;

        public Chunk(Map<String, SipCommand.Header> headers, String body) {
            mHeaders = headers;
            mBody = body;
        }

        public String getContentType() {
            return mHeaders.get("Content-Type").getValue();
        }

        /**
         * Drops the first and last character, so "<p1@host>" becomes "p1@host".
         */
        public String getContentId() {
            String contentId = mHeaders.get("Content-ID").getValue();
            return contentId != null ? contentId.substring(1, contentId.length() - 1) : null;
        }

        public String getBody() {
            return mBody;
        }

        /**
         * Given "Content-Type: a\r\n\r\nhello", the headers are "Content-Type: a" and the body is
         * "hello". Input with no blank line makes substring throw.
         */
        public static Chunk parse(String input) {
            int headersEndIndex = input.indexOf("\r\n\r\n");
            String headers = input.substring(0, headersEndIndex);
            int bodyStartIndex = headersEndIndex + "\r\n\r\n".length();
            String body = input.substring(bodyStartIndex);
            Map<String, SipCommand.Header> map = new HashMap<String, SipCommand.Header>();
            SipCommand.parseHeaders(headers, map);
            return new Chunk(map, body);
        }
    }
}
