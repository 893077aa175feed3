/*
 * Decodes an H.264 ("video/avc") sample stream onto a Surface with MediaCodec on its own thread.
 * PutData drops samples until one passes its byte-4 test, then queues them in a VideoDataQueue.
 * run() calls play(), whose loop alternates between filling one decoder input buffer from that
 * queue and draining one output buffer, rendering each decoded frame to the Surface. When the
 * decoder reports its output format, the width and height are stored for GetWidth and GetHeight,
 * and message 1 is sent to the handler. The loop ends on interrupt or on an end-of-stream flag,
 * after which the decoder is stopped and released.
 */
package com.fendavex.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoPlayThread extends Thread {
    private MediaCodec decoder;
    private Surface surface;

    /**
     * Decoded size from the last format change; 0 until the decoder reports one.
     */
    private int width;
    private int height;
    private boolean is_seek = false;

    private boolean findKey = false;

    private VideoDataQueue _videoDataQueue;

    private Handler _handler;

    public VideoPlayThread(Surface surface, Handler handler){
        this.surface = surface;
        _videoDataQueue = new VideoDataQueue();
        _handler = handler;
    }

    /**
     * The surface is read only when play() configures the decoder, so a surface set afterwards is
     * not used by the running decoder.
     */
    public void SetSurface(Surface surface){
        this.surface = surface;
    }

    public void play() {
        // 1280x720 is only the starting size; the real size arrives with
        // INFO_OUTPUT_FORMAT_CHANGED. KEY_MAX_INPUT_SIZE requests room for samples of up to 500000
        // bytes.
        final MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        format.setString("file-format", "video/avi");
        format.setLong("use-arbitrary-mode", 0);
        format.setLong(MediaFormat.KEY_MAX_INPUT_SIZE, 500000);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        try {
            decoder = MediaCodec.createDecoderByType("video/avc");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(decoder == null){
            Log.e("Assist_", "Can't find video info!");
            return;
        }

        decoder.configure(format, surface, null, 0);
        decoder.start();

        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        Log.e("Assist_", "inputBuffers:" + inputBuffers.length);

        ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        Log.d("Assist_", "buf size:"+bufferInfo.size);

        // -1 means no input buffer is held. A buffer taken while the queue is empty is kept for
        // later passes instead of being dequeued again. The 10000 timeouts are in microseconds, so
        // 10 ms each.
        int inputIndex =-1;
        while (!Thread.interrupted()) {
            if(inputIndex<0){
                inputIndex =decoder.dequeueInputBuffer(10000);
            }
            if (inputIndex >=0) {
                ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                if(_videoDataQueue.size() > 0) {
                    Pair<Integer, byte[]> p = _videoDataQueue.get();
                    // clear() resets the position, so the sample is written from offset 0.
                    inputBuffer.clear(); 
                    if(inputBuffer.capacity() < p.first){
                        // The codec reads only its own buffer, which cannot grow: a larger sample is
                        // dropped and the buffer kept for the next one.
                        continue;
                    }

                    inputBuffer.put(p.second, 0, p.first);
                    // Every sample gets the same presentation time, 1000 us, and no flags.
                    decoder.queueInputBuffer(inputIndex, 0, p.first, 1000, 0);
                    inputIndex =-1;
                }
            }


            int res = decoder.dequeueOutputBuffer(bufferInfo, 10000);
            switch (res) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d("Assist_", "INFO_OUTPUT_BUFFERS_CHANGED");
                    // Output indexes refer to this array, so it must be refreshed when the decoder
                    // replaces its buffers.
                    outputBuffers = decoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MediaFormat mOutputFormat = decoder.getOutputFormat();
                    width= mOutputFormat.getInteger(MediaFormat.KEY_WIDTH);
                    height= mOutputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    Log.d("Assist_", "New format " + decoder.getOutputFormat() +" w:"+width+" h:"+height);
                    _handler.sendEmptyMessage(1);
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    ByteBuffer outputBuffer = outputBuffers[res];

                    if (bufferInfo.size > (width * height)) {
                        byte[] data = new byte[bufferInfo.size];
                        outputBuffer.get(data);
                    }

                    // Passing true renders the frame to the Surface as the buffer is returned.
                    decoder.releaseOutputBuffer(res, true);
                    break;
            }

            // All decoded frames have been rendered, we can stop playing now
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d("Assist_", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                break;
            }
        }

        decoder.stop();
        decoder.release();

        Log.d("Assist_", "Play Finish");


    }

    @Override
    public void run() {
        play();
    }

    /**
     * buf must hold at least 5 bytes, since byte 4 is read first. Once a buffer with that byte's
     * low three bits set is seen, findKey stays true, and every later buffer is queued with len as
     * its valid length.
     */
    public void PutData(byte[] buf, int len){
        if((buf[4] & 0x07) == 0x07){
            findKey = true;
        }
        if(findKey) {
            _videoDataQueue.add(buf,len);
        }
    }

    public int GetWidth(){
        return width;
    }

    public int GetHeight(){
        return height;
    }

}
