/*
 * Contract for a device link that opens a session with Start and toggles live video with
 * StartVideo and StopVideo. Commands, event and record queries, and setting changes take a
 * listener argument rather than returning values, so results reach callers through that listener.
 * Most calls use IRespondListener. The raw command uses IDataListener, and record download uses
 * IDownloadListener. setTime and the two path setters take no listener at all.
 */
package com.fendavex.fpv;

import com.fendavex.listener.IDataListener;
import com.fendavex.listener.IDownloadListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;

public interface IEVFPV {
    public void Start(IRespondListener ICommand);
    public void StartVideo(IVideoDataListener IVideo);
    public void StopVideo();
    public void Stop();
    public boolean isConnected();
    public boolean isStartVideo();
    /**
     * Takes the command buffer together with a separate byte count and reports back through an
     * IDataListener instead of the IRespondListener used elsewhere.
     */
    public void ctrlCommand(byte[] pszCmdData, int nCmdDataSize, IDataListener data);
    public void queryEventList(int nEventType, int nStartTime, IRespondListener data);
    public void queryEventInfo(IRespondListener data);
    public void delEvents(int[] pnEventID, IRespondListener data);
    public void queryEvent(String pszFileName, int nStartTime, IRespondListener data);

    public void setTime();
    public void queryParams(IRespondListener data);
    public void querystorageState(IRespondListener data);
    public void setShowOSD(int nShowOSD, IRespondListener data);
    public void setVideoPath(String path);
    public void setPhotoPath(String path);
    public void setBrightness(int nBrightness, IRespondListener data);
    public void setContrast(int nContrast, IRespondListener data);
    public void setSensor(int nSensor, IRespondListener data);
    public void setRotate(int nRotate, IRespondListener data);
    public void setWiFiName(String pszWiFiName, IRespondListener data);
    public void snapShot(IRespondListener data);
    public void startRecord(IRespondListener data);
    public void stopRecord(IRespondListener data);
    /**
     * Download progress and data go to an IDownloadListener, and stopQueryRecord takes the same
     * listener type.
     */
    public void queryRecord(String pszFileName,int nStartTime, int nEndTime, IDownloadListener data);
    public void stopQueryRecord(IDownloadListener data);
}
