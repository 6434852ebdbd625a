/*
 * Runs a diagnosis wizard that takes the user from a welcome page through a live measurement, a
 * network check and a test upload to a final message. Each phase is registered by name, together
 * with the name of the phase after it. Phases override isNeeded to say whether they apply, and
 * build and release to set up and tear down their page. Error pages hide the Next button. The
 * panel also listens to a file-watching receiver. The measuring phase starts it, and its callbacks
 * record whether data or an error arrived and then advance the wizard, which decides whether the
 * receive-error pages are needed.
 */
package org.lorrano.api.diagnosis;

import com.sk_jp.net.HTTP;
import com.sk_jp.res.RES;
import com.sk_jp.text.TextFormatter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.lorrano.api.framework.HealthcareDataReader;
import org.lorrano.api.framework.HealthcareDataSender;
import org.lorrano.api.framework.StorageService;
import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.impl.Receiver_ToshibaFileWatcher;
import org.lorrano.api.framework.impl.ServiceKaradaLog;
import org.lorrano.api.lib.UtilContinua;
import org.lorrano.api.ui.WizardPanel;

public class DiagnosisPanel extends WizardPanel
    implements HealthcareDataReader.Listener,HealthcareDataSender.SendingListener{

    HealthcareDataReader receiver;

    {
        // Done in an instance initializer, which runs before the constructor body, so the receiver
        // exists and reports to this panel before any phase's build can start it.
        receiver = new Receiver_ToshibaFileWatcher();
        receiver.addMeasuringListener(this);
    }

    /**
     * set true when receiveData or receiveError is called by the receiver.
     */
    boolean received;
    /**
     * Failure passed to receiveError; null means none was reported, and that is what the
     * error_not_receive_at_app phase checks.
     */
    Throwable error;

    public DiagnosisPanel()throws Exception{
        remove(title);
        setFigureBase("wizard");
        figure.setBorder(null);
        figure.setOpaque(false);

        // The welcome phase is plain, while the two phases after it return false from isNeeded
        // unconditionally, so they report themselves as never needed.
        putPhase("welcome",new DefPhase("error_driver_notfound"));
        putPhase("error_driver_notfound", new DefPhase("error_missing_pairing"){
                public boolean isNeeded(){
                    return false;
                }
                public void build(){
                    super.build();
                    nextButton.setVisible(false);
                }
            });
        putPhase("error_missing_pairing",new DefPhase("measuring_prepare"){
                public boolean isNeeded(){
                    return false;
                }
                public void build(){
                    super.build();
                    nextButton.setVisible(false);
                }
            });
        putPhase("measuring_prepare",new DefPhase("measuring"){
                public void build(){
                    super.build();
                }
                public void release(){
                    setVisibleAll(true);
                }
            });
        putPhase("measuring",new DefPhase("error_not_receive_at_driver"){
                public void build(){
                    // Listening starts before the page is built and release stops it, so the
                    // receiver runs from this phase's build to its release, and a reading or error
                    // arriving in between calls receiveData or receiveError.
                    receiver.start();
                    super.build();
                }
                public void release(){
                    receiver.stop();
                    setVisibleAll(true);
                }
            });
        putPhase("error_not_receive_at_driver",new DefPhase("error_not_receive_at_app"){
                public boolean isNeeded(){
                    // Needed when neither callback arrived during measuring, for example when the
                    // user moved on without taking a reading.
                    return !received;
                }

                public void build(){
                    super.build();
                }
            });
        putPhase("error_not_receive_at_app",new DefPhase("service_prepare"){
                public boolean isNeeded(){
                    // Needed when the receiver reported an error; receiveError also sets received,
                    // so the driver-side check above reports not needed in that case.
                    return error != null;
                }

                public void build(){
                    super.build();
                    nextButton.setVisible(false);
                }
            });
        putPhase("service_prepare",new DefPhase("error_network"));
        putPhase("error_network",new DefPhase("error_service"){
                public boolean isNeeded(){
                    try{
                        // Any status other than 200, or an IOException such as a timeout, makes
                        // the network error page needed.
                        return HTTP.get("http://www.lorrano.org/").getStatus() != 200;
                    }catch(IOException e){
                        log.warn("",e);
                        return true;
                    }
                }

                public void build(){
                    super.build();
                    nextButton.setVisible(false);
                }
            });
        putPhase("error_service",new DefPhase("finish_message"){
                public boolean isNeeded(){
                    try{
                        // Tests the storage service end to end by sending one sample
                        // blood-pressure reading. Any exception, from the lookup or from the send,
                        // makes the service error page needed, and a send that returns normally
                        // counts as success.
                        StorageService service = UtilContinua.getService(ServiceKaradaLog.class.getName());
                        List<HealthcareData> list = new ArrayList<HealthcareData>();
                        BloodPressure data = new BloodPressure();
                        data.setDeviceId("UA-851PBT-C");
                        data.setDeviceSerial("0000001111");
                        data.setCreated(new Timestamp(new Date().getTime()));
                        data.setDiastolicBp(75.0);
                        data.setSystolicBp(112.0);
                        data.setPulseRate(71.0);
                        list.add(data);
                        service.send("YOUR_USER_ID","YOUR_PASSWORD",list);
                        return false;
                    }catch(Exception e){
                        log.warn("",e);
                        return true;
                    }
                }

                public void build(){
                    super.build();
                    nextButton.setVisible(false);
                }
            });
        putPhase("finish_message",new DefPhase("finish"){
                public void build(){
                    super.build();
                    // Clearing the history and hiding both buttons leaves the final message with
                    // no way to step back or forward.
                    history.clear();
                    prevButton.setVisible(false);
                    nextButton.setVisible(false);
                }
            });

        // Runs last, so every phase name used above is already registered when the wizard begins.
        start();
    }

    public boolean receiveData(List<HealthcareData> list){
        // Set before doNext, so error_not_receive_at_driver sees that data arrived as the wizard
        // advances; the readings themselves are not kept.
        received = true;
        doNext();
        return true;
    }
    public void receiveError(Exception e){
        // An error also counts as received, so the driver-side page is not needed, while the
        // stored error makes the app-side page needed.
        received = true;
        error = e;
        doNext();
    }

    public void setMax(int count){}
    
    public void succeed(HealthcareData d){
        TextFormatter f = new TextFormatter();
        f.setSource(RES.get("log.send.data"));
    }
    public void failed(HealthcareData d, Exception e){
        TextFormatter f = new TextFormatter();
        f.setSource(RES.get("log.error.send.data"));
    }
    public void completed(HealthcareData d){}
    public void finishedAll(List<HealthcareData> list){}
    public void abortUnauthorized(){}
    public void abortWithException(Exception e){}
    
}
