/*
 * A FIFO of byte buffers, each paired with its valid length, with every access synchronized on the
 * instance so one thread can fill it while another drains it.
 */
package com.fendavex.utils;

import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

public class VideoDataQueue {

    private List<Pair<Integer, byte[]>> _list;

    public VideoDataQueue(){
        _list = new LinkedList<>();
    }

    public  void add(byte[] data,int len){
        synchronized (this) {
            Pair<Integer, byte[]> p = new Pair<>(len, data);
            _list.add(p);
        }
    }

    /**
     * Removes and returns the oldest pair, or returns null when the queue is empty.
     */
    public  Pair<Integer, byte[]> get(){
        synchronized (this) {
            if (_list.size() == 0) {
                return null;
            }
            return _list.remove(0);
        }
    }

    public  int size(){
        synchronized (this){
            return _list.size();
        }
    }

    public  void clear(){
        synchronized (this){
            _list.clear();
        }
    }

}
