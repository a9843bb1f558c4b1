/*
 * Talks to fingerprint readers over the inherited FrmxDriver link. Each operation builds a command
 * frame with FingerReaderFrame addressed to one reader id, writes it, and waits for the reply with
 * the inherited waitResponse, while DataEvent copies incoming bytes into the inherited queue. Long
 * operations run as SwingWorker inner classes that connect the driver, register this object as
 * data listener, exchange frames and close the driver, reporting through progress handles, dialogs
 * and the status bar. Discovery decodes each reader's system parameters into a FingerReader and
 * pages in its finger list. Transfer and delete workers keep those in-memory readers in step with
 * the hardware.
 */
package com.bravoto.finger.protocol;

import com.bravoto.core.ChangeNodesListener;
import com.bravoto.core.FrmxDataListener;
import com.bravoto.core.FrmxDriver;
import com.bravoto.core.FrmxProtocol;
import com.bravoto.data.UtilData;
import com.bravoto.finger.DBUserChildren;
import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.api.Finger;
import com.bravoto.finger.api.FingerReader;
import com.bravoto.finger.api.FingerUser;
import com.bravoto.finger.api.ReaderDB;
import com.bravoto.finger.collectListener;
import com.bravoto.fingerprint.windows.options.AjustesInstalacionLectorHuellaPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.sql.rowset.serial.SerialBlob;
import javax.swing.SwingWorker;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.netbeans.api.progress.ProgressUtils;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.nodes.Children;
import org.openide.util.Cancellable;
import org.openide.util.Exceptions;
import org.openide.util.NbPreferences;

/**
 * The inner workers are non-static, so every one of them uses this instance's driver, listeners
 * and sectionReaders; driver, queue, waitResponse, OPTIMIST_TIME and format_system are inherited
 * from FRProtocolBase.
 */
public class FingerReaderProtocol extends FRProtocolBase implements FrmxDataListener,FrmxProtocol {
    
    /**
     * Deletes a batch of fingers, sending one delete frame per finger to the reader the finger
     * belongs to. The FingerReader field only appears in the progress label. DeleteFinger returns
     * this worker without starting it, so the caller must execute it.
     */
    private class DeleteFingerWorker extends SwingWorker{
        private final Collection<Finger> fingers;
        private final FingerReader FingerReader;

        public DeleteFingerWorker(FingerReader fr, Collection<Finger> f) {
            fingers=f;
            FingerReader = fr;
        }

        @Override
        protected Object doInBackground() {
              ProgressHandle p = ProgressHandleFactory.createHandle(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("BORRANDO_USUARIO_DEL_LECTOR_")+" "+FingerReader.toString());
                int cnt_all_users = 0;
                p.start();
                int MAX_REINTENTOS=10;
                // One progress unit per finger. Each finger advances the bar once, whether or not
                // its delete was confirmed.
                p.switchToDeterminate(fingers.size());
                // With no driver, or when connect fails, no frame is sent and the worker just
                // returns null.
                if(driver != null && driver.connect()){  
                    // Registers this protocol so DataEvent receives the reader's bytes while the
                    // delete frames below are exchanged.
                    driver.addDataListener(FingerReaderProtocol.this);
                    for(Finger f : fingers){
                        p.progress("Finger "+f.getnGlobalID());
                        int global_id = f.getnGlobalID();
                        int finger_id = f.getnFingerID();
                        // Both ids go out as two big-endian bytes and only the low 16 bits
                        // survive. For example, global id 300 (0x012C) becomes {0x01, 0x2C}, and
                        // 70000 (0x11170) becomes {0x11, 0x70}.
                        byte[] bglobal_id = {(byte)((global_id & 0xFF00) >>> 8) ,(byte) (global_id & 0xFF)};
                        byte[] bfinger_id = {(byte)((finger_id & 0xFF00) >>> 8) ,(byte) (finger_id & 0xFF)};
                        // The payload is 4 bytes: finger id at offsets 0-1 and global id at 2-3.
                        // This is the opposite order to the add payload built in AddUser.
                        byte[] dest = new byte[bglobal_id.length + bfinger_id.length];
                        System.arraycopy(bfinger_id, 0, dest, 0, 2);
                        System.arraycopy(bglobal_id, 0, dest, 2, 2);
                        // The frame is addressed to the reader stored in the finger itself
                        // (f.getFr()), with its id cast to byte, so only the low 8 bits are sent.
                        byte[] frame = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_DEL_FINGER, (byte)f.getFr().getId(), dest);
                        boolean deleted=false;
                        // The same frame is written up to 10 times. The loop stops at the first
                        // reply whose status byte is zero.
                        for (int reintento=0;reintento<MAX_REINTENTOS;reintento++){
                            driver.write(frame);
                            try {
                                byte[] response = waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME); 
                                // Replies shorter than 10 bytes are never indexed and count as a
                                // failed attempt, the same as a null reply.
                                if (response!=null && response.length>=10){
                                    if (response[FingerReaderFrame.POS_CMD+5]==0){ //TODO TRATAR ERROR
                                        deleted=true; 
                                        break;
                                    }
                                }
                            } catch (Exception ex ) {}
                        }
                            // Only a confirmed delete removes the finger from the in-memory
                            // reader. After 10 failed attempts the model still lists it.
                            if (deleted) f.getFr().ReMoveFinger(f);
                        cnt_all_users++;
                        p.progress(cnt_all_users);
                    }
                // The driver is closed once, after the whole batch, so a single connection serves
                // every finger.
                driver.close();
                p.finish();
                }
            return null;
        }
    }

    /**
     * Synchronous single-finger form of DeleteFingerWorker's loop, with the same
     * finger-then-global payload, 10 attempts and status test. It neither connects the driver nor
     * registers the listener, so the caller must have done both, as
     * AddMultipleFingerandReaderWorker has before it calls this. An exception from waitResponse is
     * not caught here: it leaves the method through the throws clause at once.
     */
    public void deleteFinger(Finger f) throws Exception { 
                int cnt_all_users=0;
                int MAX_REINTENTOS=10;
                int global_id = f.getnGlobalID();
                int finger_id = f.getnFingerID();
                byte[] bglobal_id = {(byte)((global_id & 0xFF00) >>> 8) ,(byte) (global_id & 0xFF)};
                byte[] bfinger_id = {(byte)((finger_id & 0xFF00) >>> 8) ,(byte) (finger_id & 0xFF)};
                byte[] dest = new byte[bglobal_id.length + bfinger_id.length];
                System.arraycopy(bfinger_id, 0, dest, 0, 2);
                System.arraycopy(bglobal_id, 0, dest, 2, 2);
                byte[] frame = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_DEL_FINGER, (byte)f.getFr().getId(), dest);
                boolean deleted=false;
                for (int reintento=0;reintento<MAX_REINTENTOS;reintento++){                       
                    driver.write(frame);                       
					byte[] response = waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
                    // Unlike the worker, there is no length check before the status byte is read.
                    // A null reply only costs one attempt.
                    if (response!=null ){
                        if (response[FingerReaderFrame.POS_CMD+5]==0){ //TODO TRATAR ERROR
                            deleted=true; 
                            break;
                        }
                    }          
                }
                // The in-memory reader is updated only when the reader confirmed the delete.
                if (deleted) f.getFr().ReMoveFinger(f);
                cnt_all_users++;
    }

    
    /**
     * Thrown by AddUser when send_frame returns 2 for the first finger, which means reply status
     * 2. AddMultipleFingerandReaderWorker reacts by deleting the user's NID from the reader and
     * trying again.
     */
    public class FingerTimeoutError extends Exception{}
    /**
     * Thrown by AddUser when send_frame returns 3 for the first finger, which means reply status
     * 0x86. The batch worker then stops retrying that user and lists its name in one closing
     * dialog.
     */
    public class FingerExistsError extends Exception{}
    
    
    /**
     * Sends every user to every given reader while the protocol's locked flag is held. It skips
     * pairs the reader or user cannot take. It deletes and re-adds users whose stored record holds
     * one finger when the reader wants two. It removes users that are still on a reader but no
     * longer assigned to it. AddMultipleFinger returns it unstarted, so p2 can be set before
     * execute.
     */
    public class AddMultipleFingerandReaderWorker extends SwingWorker implements Cancellable{
        private final Collection<FingerReader> fr;
        private final Collection<FingerUser> users;
        /**
         * Run tallies. users_ok counts successful adds and users_ko adds that did not end with
         * result 1. cnt_duplicados counts FingerTimeoutError retries, cnt_deleted counts removals
         * of unassigned users, and repetidos counts pairs where the user was already complete on
         * the reader.
         */
        public int users_ok=0,users_ko=0,cnt_duplicados=0,cnt_deleted=0;
        int repetidos=0;
        private final int clase;
        /**
         * Set by cancel() from the progress UI. It is checked before each user and before each add
         * attempt.
         */
        private boolean pending_cancel;
        /**
         * Reset for every reader/user pair. It becomes true only after an incomplete one-finger
         * record was deleted, which forces the add branch even though the user had been present.
         */
        private boolean user_incomplete=false;
        ProgressHandle p;
        /**
         * Optional second progress handle supplied from outside. It gets the same total and the
         * same progress values as p.
         */
        public ProgressHandle p2;



        public AddMultipleFingerandReaderWorker(Collection<FingerReader> fr, Collection<FingerUser> users, int clase) {
            this.fr = fr;
            this.users = users;
            this.clase=clase;
        }



        @Override
        protected Object doInBackground() {
            // Each reader/user pair gets at most four AddUser attempts.
            int MAX_REINTENTOS=4;
            // Names of users the reader reported as already existing. They are shown together in
            // one dialog after all pairs.
            Collection<String> usersError = new ArrayList<String>();
            // Only one batch runs at a time on this protocol. A call made while locked only posts
            // a status error and returns null.
            if(!isLocked()){
                setLocked(true);
                // clase 1 picks the transfer label and any other value picks the synchronise
                // label. Both read the first element of fr, so an empty reader collection throws
                // here.
                if (clase==1){
                   p = ProgressHandleFactory.createHandle(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("TRANSFIRIENDO_AL_CONECTOR_")+" "+((FingerReader) fr.toArray()[0]).protocolo.getDriver().toString()+"...", this); 
                }
                else{
                   p = ProgressHandleFactory.createHandle(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Sincronizando")+" "+((FingerReader) fr.toArray()[0]).protocolo.getDriver().toString()+"...", this); 
                }
                int cnt_all_users=0;
                p.start();
                // The total is users times readers; for example 25 users and 2 readers give 50
                // units. Every pair advances one unit, whether it was added, skipped, counted as
                // repeated or deleted.
                p.switchToDeterminate(users.size() * fr.size());
               
                if (p2!=null)
                     p2.switchToDeterminate(users.size() * fr.size());
                // If connect fails, no pair is processed, but the lock is still released below.
                if(driver.connect()){
                    driver.addDataListener(FingerReaderProtocol.this);
                    // Pairs are handled reader by reader: all users go to the first reader, then
                    // all users to the next.
                    for (FingerReader reader : fr){
                        for (FingerUser finger_user : users){
							// This only breaks the inner loop. Each remaining reader's loop then
							// breaks at once, so the rest of the pairs are skipped and get no
							// progress.
							if (pending_cancel) break;
                            boolean can_add_user=true;
                            user_incomplete=false;
                            // clase 1 adds users regardless of trade/unblock. clase 3 excludes
                            // users for which isTradeorUnBlock is true. Any other value applies
                            // neither rule, only the common checks below.
                            if (clase==1)
                                 can_add_user=true;
                            else if (clase==3){
                                if ( finger_user.isTradeorUnBlock() ) can_add_user=false;
                            }
                            
                            // The checks below can only clear can_add_user, never set it again, so
                            // any single failing check blocks the add for this pair.
                            if (finger_user.isNotUser()) can_add_user=false;
                            // A reader set to two fingers per user will not take a user with no
                            // second finger defined. The status bar text tells the operator why.
                            if ( !finger_user.hasFinger2defined() && reader.getFinger_per_user()==2){ 
                                can_add_user=false;
                            StatusDisplayer.getDefault().setStatusText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("necesario2dedoslector"));
                            }
                            // A user is only added to readers in its own lectores collection.
                            if ( !finger_user.lectores.contains(reader)){
                                can_add_user=false;
                            }
							if (reader.existUser(finger_user)==true){
								Finger f = reader.getFingerforUser(finger_user);
								// Incomplete record: the reader holds the user with finger number
								// 1, but the user now has a second finger and the reader wants
								// two. The stored finger is deleted and user_incomplete is set, so
								// the add below rewrites the user. A failed delete is only printed
								// and the flag is still set.
								if (f.getnFingerNum()==1 && finger_user.hasFinger2defined()==true && reader.getFinger_per_user()==2  ){  //borramos el usuario incompleto
                                    try {
                                        reader.protocolo.deleteFinger(f);
                                    } catch (Exception ex) {
                                        Exceptions.printStackTrace(ex);
                                    }
                                    user_incomplete=true;
								}
							}
							
                            // existUser is asked again here, so it sees the model after
                            // deleteFinger removed the incomplete finger. Missing users take the
                            // add branch; present and complete users take the else branch.
                            if (!reader.existUser(finger_user) || user_incomplete==true  ){
                                    if (can_add_user){
                                        int res=0;
                                        int cnt_reintentos=0;
                                        // AddUser returns 1 on success, returns 0 only when there
                                        // is no driver, and otherwise throws. After an exception
                                        // res stays 0, so the loop tries again until the attempts
                                        // run out or cancel is requested.
                                        while( res==0  && cnt_reintentos < MAX_REINTENTOS && !pending_cancel ){
                                             try {
                                                 res = reader.protocolo.AddUser(reader, finger_user,false);
                                                 StatusDisplayer.getDefault().setStatusText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("anadido")+" "+finger_user.toString()+" "+ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("enellector")+" "+reader.getId());
                                             }   
											 catch (Exception ex) {
                                                // The exact class is compared, not instanceof. On a
                                                // FingerTimeoutError the user's NID is deleted from
                                                // the reader with a transmit frame before the next
                                                // attempt. Exception types other than the two named
                                                // ones simply use up one attempt.
                                                if (ex.getClass() == FingerTimeoutError.class){
                                                    cnt_duplicados++;
                                                    StatusDisplayer.getDefault().setStatusText("ERROR: timeout Finger Sensor "+finger_user.toString()+" "+ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("enellector")+" "+reader.getId());
                                                    reader.protocolo.DeleteFingerfromReader( reader,finger_user.getNID());
                                                }else 
                                                if (ex.getClass() ==FingerExistsError.class ){ 
                                                    usersError.add(finger_user.toString());
                                                    break;
                                                }
                                            }
                                           // Every attempt counts, timeouts included. For example,
                                           // three timeouts then a success give res 1 on the
                                           // fourth attempt, while four failures leave res 0 and
                                           // the user is counted in users_ko.
                                           cnt_reintentos++;
                                         }

                                         // Any result other than 1, after the retries or after the
                                         // FingerExistsError break, counts as a failure. Pairs
                                         // skipped by can_add_user count as neither success nor
                                         // failure.
                                         if (res==1){
                                                p.progress(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("USUARIO_OK_")+" "+finger_user.getSNAME()+", "+finger_user.getNID());
                                                users_ok++;
                                         }else{
                                                p.progress(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("USUARIO_FALLO_")+" "+finger_user.getSNAME()+", "+finger_user.getNID());
                                                users_ko++;
                                         }
                                    }
                          }else{
                              // The user is already complete on this reader. If it is no longer
                              // assigned there, its finger is deleted with this instance's
                              // deleteFinger and counted in cnt_deleted.
                              repetidos++;
                                    if (!finger_user.lectores.contains(reader)){
                                        Finger f = reader.getFingerforUser(finger_user);
                                            try {
                                                deleteFinger(f);
                                                cnt_deleted++;
                                            } catch (Exception ex) {
                                                Exceptions.printStackTrace(ex);
                                            }
                                    }
                          }
                              // One unit per pair, whatever branch was taken above.
                              cnt_all_users++;


                              p.progress(cnt_all_users);
                              if (p2!=null)
                                p2.progress(cnt_all_users);

                        }
                    }
                        // Names are joined with ", " and the last has no separator. For example,
                        // A, B and C give "A, B, C".
                        if (usersError.size()>0){
                            String listausuarios="";
                            int i=0;
                            for(String str:usersError){
                               if (i==(usersError.size() -1))
                                listausuarios+=str;
                               else
                                   listausuarios+=str+", ";
                                i++;
                            }
                            final NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("error_usuario_ya_existe")+" : "+listausuarios);
                            DialogDisplayer.getDefault().notify(d);
                            usersError.clear();
                        }
                        p.finish();
                        driver.close();
                }
                // Released whether or not the driver connected, so a failed connect does not leave
                // later batches locked out.
                setLocked(false);
            }else{
                StatusDisplayer.getDefault().setStatusText("ERROR: Protocol in use..");
            }

            return null;
        }

        @Override
        protected void done() {
            super.done();
           if (p!=null) p.finish();
        }
  

        /**
         * Called by the progress UI. It ends the handle at once, leaves the loop to stop at its
         * next flag check, and always returns true.
         */
        public boolean cancel() {
            if (p!=null) p.finish();
            pending_cancel=true;
            return true;
        }
        
    }

  
    
    /**
     * Adds one user's stored templates to one reader; AddFinger starts it at once. Unlike AddUser,
     * it connects and registers the listener itself, and sends the second finger whenever one of
     * 388 bytes is present, whatever the reader's fingers per user. Only a result of 0 fails it;
     * results 2 and 3 pass.
     */
    private class AddFingerWorker extends SwingWorker{
        private final FingerUser user;
        private final FingerReader fr;
        private final boolean showerrors;

        private AddFingerWorker(FingerReader fr, FingerUser user, boolean showerrors) {
            this.user = user;
            this.fr = fr;
            this.showerrors = showerrors;
         }

        @Override
        protected Object doInBackground() throws Exception {    
            if(driver != null && driver.connect()){
                driver.addDataListener(FingerReaderProtocol.this);
                // SIDENTIFIER goes out as the global id and NID as the finger id, each as two
                // big-endian bytes.
                int global_id = user.getSIDENTIFIER();
                int finger_id = user.getNID();
                byte[] bglobal_id = {(byte)((global_id & 0xFF00) >>> 8) ,(byte) (global_id & 0xFF)};
                byte[] bfinger_id = {(byte)((finger_id & 0xFF00) >>> 8) ,(byte) (finger_id & 0xFF)};
                // The templates must be SerialBlob instances. Any other Blob type throws
                // ClassCastException here.
                final SerialBlob blob1 = (SerialBlob) user.getBFINGER1();
                final SerialBlob blob2 = (SerialBlob) user.getBFINGER2();

                byte[] frame_addfinger = new byte[0];
                byte[] dest1 = new byte[0];
                byte[] dest2 = new byte[0];
                // Only exact sizes are sent: 776 bytes for the first template and 388 for the
                // second. Any other size leaves that payload empty, so that finger is simply not
                // sent.
                if (blob1.length()==776L){
                     byte[] fingerbytes = user.getBFINGER1().getBytes(1, (int) user.getBFINGER1().length());
                     // Payload of 4 + 776 = 780 bytes: global id at 0-1, finger id at 2-3,
                     // template from offset 4.
                     dest1 = new byte[bglobal_id.length + bfinger_id.length + fingerbytes.length];
                     System.arraycopy(bglobal_id, 0, dest1, 0, bglobal_id.length);
                     System.arraycopy(bfinger_id, 0, dest1, 2, bfinger_id.length);
                     System.arraycopy(fingerbytes, 0, dest1, 4, fingerbytes.length);
                }
                if (blob2.length()==388L){
                     byte[] fingerbytes = user.getBFINGER2().getBytes(1, (int) user.getBFINGER2().length());
                     dest2 = new byte[bglobal_id.length + bfinger_id.length + fingerbytes.length];
                     System.arraycopy(bglobal_id, 0, dest2, 0, bglobal_id.length);
                     System.arraycopy(bfinger_id, 0, dest2, 2, bfinger_id.length);
                     System.arraycopy(fingerbytes, 0, dest2, 4, fingerbytes.length);
                }
                // Results start at 1, so a finger that was never sent does not make the worker
                // fail.
                int res1=1,res2=1;
                if (dest1.length>0){ 
                    res1 = send_frame(FingerReaderFrame.CMD_ADD_FIRST_FINGER,dest1, showerrors,fr);
                }
                if (dest2.length>0)  res2= send_frame(FingerReaderFrame.CMD_ADD_SECOND_FINGER,dest2, showerrors,fr);
                // A zero from either send fails the worker with an exception, which get() on this
                // worker reports as an ExecutionException.
                if (res1==0) throw new Exception();
                if (res2==0) throw new Exception();
                driver.close();
           }
            return null;
        }
    }

     
    
    
        /**
         * Writes one add frame to fr and maps the reply to a code. 1 means the ack matched and the
         * status was zero. 2 means status 2 and 3 means status 0x86, both only in quiet mode. 0
         * covers every other failure, including no reply. With showerrors true, a dialog is shown
         * for the outcome and only 1 or 0 can come back.
         */
        private int send_frame(byte cmd, byte[] dest1, boolean showerrors,FingerReader fr) throws Exception{
            byte[] frame_addfinger= new byte[0];
            frame_addfinger= FingerReaderFrame.getFrame(cmd, (byte)fr.getId(), dest1);
            driver.write(frame_addfinger);                
            byte[] resp = waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
            if (resp!=null){
                // Success needs the reply command to equal the sent command plus one, and a zero
                // status byte at POS_CMD+5.
                if (resp[FingerReaderFrame.POS_CMD]==cmd+1 && resp[FingerReaderFrame.POS_CMD+5]==0 ){
                   // Quiet mode returns before the dialog and before the user count is raised, so
                   // the reader's user_number only grows on adds made with showerrors true.
                   if (showerrors==false) return 1;
                   final NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("OK:_SE_INSERTÓ_CORRECTAMENTE"));
                   DialogDisplayer.getDefault().notify(d);
                   fr.setUser_number(fr.getUser_number()+1);
                   return 1;
               }
               else{
                     if (showerrors==false) {                  
                            // Status 2 gives 2. Masking with 0xff makes a status byte of 0x86
                            // (signed -122) compare as 134 and give 3. Any other status gives 0.
                            if (resp[FingerReaderFrame.POS_CMD+5]==2) return 2;
                            else if ((resp[FingerReaderFrame.POS_CMD+5] & 0xff)==134) return 3;
                            else return 0; 
                    }
                   // The dialog shows the unsigned status code, and then control falls through to
                   // return 0.
                   final NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ERROR:_NO_SE_PUDO_AÑADIR_LA_HUELLA_(ERROR:")+(resp[FingerReaderFrame.POS_CMD+5] & 0xff)+" )");
                   DialogDisplayer.getDefault().notify(d);
               }
            }else{
                 // No reply within the wait: 0 in both modes, with a dialog in showerrors mode.
                 if (showerrors==false) return 0;
                 // no response, so there is no error code to show
                 final NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ERROR:_NO_SE_PUDO_AÑADIR_LA_HUELLA_(ERROR:")+" )");
                 DialogDisplayer.getDefault().notify(d);
            }
            return 0;
        }

        /**
         * Reads back the stored templates of one finger from its reader and passes each non-empty
         * one, with the Finger, to collectListener. ReadBothFingers starts it and waits for it.
         */
        private class ReadFingersWorker extends SwingWorker{
        private final FingerReader fr;
        private Finger f;
        byte[] finger_template1 = new byte[0];
        byte[] finger_template2 = new byte[0];



                private ReadFingersWorker(FingerReader fr,Finger f) {
                    this.fr = fr;
                    this.f = f;
                }

                @Override
                protected Object doInBackground() throws Exception {    
                    if(driver != null && driver.connect()){
                        //Leemos la primera huella
                        byte[] bfinger_id = {(byte)((f.getnFingerID() & 0xFF00) >>> 8) ,(byte) (f.getnFingerID() & 0xFF)};
                        // The payload is just the finger id as two big-endian bytes, addressed to
                        // fr's id.
                        byte[] frame_trade = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_READ_FIRST_FINGER,(byte)fr.getId(), bfinger_id);
                        driver.write(frame_trade);
                        byte[] resp = waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
                        if (resp!=null){
                            // A template is copied only for a matching ack with a zero status
                            // byte. Otherwise finger_template1 stays empty and no event is sent
                            // for it.
                            if (resp[FingerReaderFrame.POS_CMD]==FingerReaderFrame.CMD_READ_FIRST_FINGER_ACK && resp[FingerReaderFrame.POS_CMD+5]==0){
                                finger_template1 = extractBytes(resp, FingerReaderFrame.POS_CMD + FingerReaderFrame.CMD_READ_FIRST_FINGER_ACK_TEMPLATE_OFFSET, FingerReaderFrame.FIRST_TEMPLATE_FINGER_LENGTH);
                            }
                            // The second template is asked for only for fingers recorded with
                            // finger number 2. It is asked for even when the first ack failed, as
                            // long as some reply came back.
                            if (f.getnFingerNum()==2) {
                                 bfinger_id = new byte[]{(byte)((f.getnFingerID() & 0xFF00) >>> 8) ,(byte) (f.getnFingerID() & 0xFF)};
                                 frame_trade = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_READ_SECOND_FINGER,(byte)fr.getId(), bfinger_id);
                                 driver.write(frame_trade);
                                 resp = waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
                                 if (resp!=null && resp[FingerReaderFrame.POS_CMD]==FingerReaderFrame.CMD_READ_SECOND_FINGER_ACK && resp[FingerReaderFrame.POS_CMD+5]==0){
                                     finger_template2 = extractBytes(resp, FingerReaderFrame.POS_CMD + FingerReaderFrame.CMD_READ_SECOND_FINGER_ACK_TEMPLATE_OFFSET, FingerReaderFrame.SECOND_TEMPLATE_FINGER_LENGTH);

                                 }
                            }
                          // Up to two events for the same Finger, first template before second,
                          // each only if that template is non-empty.
                          if (collectListener!=null){
                                if (finger_template1.length>0)
                                        collectListener.newFingerPrintEvent(finger_template1,f);
                                 if (finger_template2.length>0)
                                        collectListener.newFingerPrintEvent(finger_template2,f);
                            } 
                         }else{
                              // With no reply to the first read, the listener gets a single event
                              // with a null template, and the second finger is never requested.
                              collectListener.newFingerPrintEvent(null,f);
                        }
                        driver.close();
                   }
              return null;
            }

}
    
    
        
      /**
       * Asks the reader to capture a live fingerprint into the slot numbered template. The result
       * goes to collectListener with a null Finger, since no stored finger is involved.
       * CollectFinger starts it and does not wait.
       */
      private class CollectWorker extends SwingWorker{
        private final FingerReader fr;
        private final int template;



                private CollectWorker(FingerReader fr, int template) {
                    this.fr = fr;
                    this.template = template;
                }

                @Override
                protected Object doInBackground() throws Exception {    
                    if(driver != null && driver.connect()){
                        
                        driver.addDataListener(FingerReaderProtocol.this);
                        // template is cast to byte, so only its low 8 bits are sent.
                        byte[] frame_trade = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_FINGER_COLLECT,(byte)fr.getId(), new byte[]{(byte) template});
                        driver.write(frame_trade);
                        byte[] finger_template = new byte[0];
                        byte[] resp = waitResponse(10000); //tiempo en que se tiene que poner la huella
                        if (resp!=null){
                            // This ack carries its status at POS_CMD+2, not at POS_CMD+5 as the
                            // other acks in this class do.
                            if (resp[FingerReaderFrame.POS_CMD]==FingerReaderFrame.CMD_FINGER_COLLECT_ACK && resp[FingerReaderFrame.POS_CMD+2]==0){
                                // A fixed 388-byte template is copied. A reply too short for that
                                // makes System.arraycopy throw out of doInBackground.
                                finger_template = extractBytes(resp, FingerReaderFrame.POS_CMD + FingerReaderFrame.CMD_FINGER_COLLECT_ACK_TEMPLATE_OFFSET, 388);
                                }
                            // The listener gets an empty array when the reply was not a good ack,
                            // and null when no reply came at all.
                            if (collectListener!=null)
                                collectListener.newFingerPrintEvent(finger_template,null);  
                        }else{
                            if (collectListener!=null)
                                collectListener.newFingerPrintEvent(null,null);  
                        }
                        driver.close();
                   }
              return null;
            }
        }
      
      
      /**
       * Sends one flag byte to the reader: 0x00 when enable is true, 0xFF when false. BlockWorker
       * and TradeWorker use the same encoding. The reply is awaited but not inspected.
       */
      private class UnLockWorker extends SwingWorker{
        private final FingerReader reader;
        private final boolean enable;

        public UnLockWorker(FingerReader reader, boolean enable) {
            this.reader = reader;
            this.enable = enable;
        }

                @Override
                protected Object doInBackground() throws Exception {    
                    if(driver != null && driver.connect()){

                        byte[] frame_trade = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_ENABLE_UNLOCK,(byte)reader.getId(), new byte[]{enable?(byte)0:(byte)0xff});
                        driver.write(frame_trade);
                        byte[] resp = waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
                        driver.close();
                   }
              return null;
            }
        }
        
      /**
       * Same frame pattern as UnLockWorker with CMD_BLOCK_READER; started by Block, which waits
       * for it.
       */
      private class BlockWorker extends SwingWorker{
        private final FingerReader reader;
        private final boolean enable;

                @Override
                protected Object doInBackground() throws Exception {    
                    if(driver != null && driver.connect()){

                        byte[] frame_trade = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_BLOCK_READER,(byte)reader.getId(), new byte[]{enable?(byte)0:(byte)0xff});
                        driver.write(frame_trade);
                        byte[] resp = waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
                        driver.close();
                   }
              return null;
            }
        

        public BlockWorker(FingerReader reader, boolean enable) {
            this.reader = reader;
            this.enable = enable;
        }
        }
      /**
       * Same frame pattern as UnLockWorker with CMD_ENABLE_TRADE; started by Trade, which waits
       * for it.
       */
      private class TradeWorker extends SwingWorker{

            private final FingerReader reader;
            private final boolean enable;

                @Override
                protected Object doInBackground() throws Exception {    
                    if(driver != null && driver.connect()){

                        byte[] frame_trade = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_ENABLE_TRADE,(byte)reader.getId(), new byte[]{enable?(byte)0:(byte)0xff});
                        driver.write(frame_trade);
                        byte[] resp = waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
                        driver.close();
                   }
              return null;
            }

            public TradeWorker(FingerReader reader, boolean enable) {
                this.reader = reader;
                this.enable = enable;
            }
        }
              
 /**
  * Writes a FingerReader's settings to the hardware as one 32-byte parameter block and reports the
  * outcome on the status bar in done. SaveReaderParam starts it without waiting.
  */
 private class SaveReaderWorker extends SwingWorker {

        private SaveReaderWorker(FingerReader fri) {
            this.fri = fri;
        }
        private ProgressHandle p;
        private final FingerReader fri;
        /**
         * Set false when the connect fails, when no reply arrives, or when waiting throws. Any
         * reply at all leaves it true.
         */
        boolean resultok=true;
        @Override
          protected Object doInBackground() { 
             p = ProgressHandleFactory.createHandle(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ENVIANDO_CONFIGURACIÓN_AL_LECTOR..."));
             p.start();
             p.switchToIndeterminate();
             // Bytes not written below stay zero. The offsets come from FingerReaderFrame, and
             // CheckandReadSystemParameter reads the same offsets back relative to POS_DATA.
             byte[] data_param32b = new byte[32];
             if(driver != null && driver.connect() ){

                 // Two-byte flag: 0xFFFF when set, 0x0000 otherwise. The reading side treats only
                 // 0xFFFF as true.
                 if (fri.isDb_no_pc())
                 {
                        data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC] = (byte) 0xFF;
                        data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC+1] = (byte) 0xFF;
                 } 
                 else 
                 {
                        data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC] = (byte) 0x0;
                        data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC+1] = (byte) 0x0;
                 }

                 // The user number is stored big-endian; 300 becomes 0x01, 0x2C. Values above
                 // 65535 lose their upper bits.
                 data_param32b[FingerReaderFrame.PARAM_USER_NUMBER] = (byte) (fri.getUser_number() >>> 8); 
                 data_param32b[FingerReaderFrame.PARAM_USER_NUMBER + 1] = (byte) (fri.getUser_number() & 0xFF);
                 // Single-byte fields keep only the low 8 bits; an open time of 260 would be sent
                 // as 4.
                 data_param32b[FingerReaderFrame.PARAM_NET_ADDRESS] = (byte) (fri.getNet_address() & 0xFF);
                 data_param32b[FingerReaderFrame.PARAM_CLASS_TYPE] = (byte) (fri.getClass_type() & 0xFF);
                 // Booleans go out as 1 or 0.
                 data_param32b[FingerReaderFrame.PARAM_M1_GLOBAL] = (byte) ((fri.getM1_global()?1:0) & 0xFF);
                 data_param32b[FingerReaderFrame.PARAM_M2_GLOBAL] = (byte) ((fri.getM2_global()?1:0) & 0xFF);
                 data_param32b[FingerReaderFrame.PARAM_TR_GLOBAL] = (byte) ((fri.getTR_global()?1:0) & 0xFF);
                 data_param32b[FingerReaderFrame.PARAM_UN_GLOBAL] = (byte) ((fri.getUN_global()?1:0) & 0xFF);
                 data_param32b[FingerReaderFrame.PARAM_OPEN_TIME] = (byte) (fri.getOpen_time() & 0xFF);
                 data_param32b[FingerReaderFrame.PARAM_SENSOR_TIME] = (byte) (fri.getSensor_time() & 0xFF);
                 data_param32b[FingerReaderFrame.PARAM_AUX_TIME] = (byte) (fri.getAux_time() & 0xFF);
                 data_param32b[FingerReaderFrame.PARAM_FINGER_PER_USER] = (byte) (fri.getFinger_per_user() & 0xFF);
                 // The aux type is sent as its enum ordinal and read back through AUX_TYPE.get, so
                 // reordering the enum constants changes the byte on the wire.
                 data_param32b[FingerReaderFrame.PARAM_AUX_TYPE] = (byte) (fri.getAux_type().ordinal() & 0xFF);

                 byte[] frame_test = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_WRITE_SYSTEM_PARAM_,(byte)fri.getId(), data_param32b);
                 driver.write(frame_test);
                 try {
                     byte[] response = waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
                     if (response!=null){
                           if (response[FingerReaderFrame.POS_CMD]==FingerReaderFrame.CMD_WRITE_SYSTEM_PARAM_ACK && response[FingerReaderFrame.POS_ADDR]==fri.getId() && response[FingerReaderFrame.CMD_WRITE_SYSTEM_PARAM_ACK+1]==0 ){
                              
                           }
                     }else{  
                          // A missing reply shows an error dialog and marks the save as failed.
                          resultok=false;
                          final NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("error_lector_fuera_delinea"), NotifyDescriptor.ERROR_MESSAGE);
                          DialogDisplayer.getDefault().notify(d);
                     }                                                            
                 }catch(Exception ex) { 
                      resultok=false;
                 }
                 driver.close();
              } else resultok=false;
             return null;
         }

        @Override
        public void done() {
                    if (resultok) 
                        StatusDisplayer.getDefault().setStatusText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("parametrosgrabadoscorrectamente"));
                    else{
                       StatusDisplayer.getDefault().setStatusText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("errornosepudoenviarconfiguracion"),700);
                    }

                    p.finish();
        }
    } 
     /**
      * Synchronous add of one user's templates, in the same payload layout as AddFingerWorker. It
      * does not connect the driver or register the listener, so the caller must;
      * AddMultipleFingerandReaderWorker does both before calling it. It returns 0 only when there
      * is no driver, and otherwise returns 1 or throws.
      */
     public int AddUser(FingerReader fr,FingerUser user,boolean showerrors) throws Exception{
            if(driver != null ){
                int global_id = user.getSIDENTIFIER();
                int finger_id = user.getNID();
                byte[] bglobal_id = {(byte)((global_id & 0xFF00) >>> 8) ,(byte) (global_id & 0xFF)};
                byte[] bfinger_id = {(byte)((finger_id & 0xFF00) >>> 8) ,(byte) (finger_id & 0xFF)};
                // The same blob rules as AddFingerWorker: SerialBlob only, with exact sizes of 776
                // and 388 bytes.
                final SerialBlob blob1 = (SerialBlob) user.getBFINGER1();
                final SerialBlob blob2 = (SerialBlob) user.getBFINGER2();
    
                byte[] frame_addfinger = new byte[0];
                byte[] dest1 = new byte[0];
                byte[] dest2 = new byte[0];
                if (blob1.length()==776L){
                     byte[] fingerbytes = user.getBFINGER1().getBytes(1, (int) user.getBFINGER1().length());
                     dest1 = new byte[bglobal_id.length + bfinger_id.length + fingerbytes.length];
                     System.arraycopy(bglobal_id, 0, dest1, 0, bglobal_id.length);
                     System.arraycopy(bfinger_id, 0, dest1, 2, bfinger_id.length);
                     System.arraycopy(fingerbytes, 0, dest1, 4, fingerbytes.length);
                }
                if (blob2.length()==388L){
                     byte[] fingerbytes = user.getBFINGER2().getBytes(1, (int) user.getBFINGER2().length());
                     dest2 = new byte[bglobal_id.length + bfinger_id.length + fingerbytes.length];
                     System.arraycopy(bglobal_id, 0, dest2, 0, bglobal_id.length);
                     System.arraycopy(bfinger_id, 0, dest2, 2, bfinger_id.length);
                     System.arraycopy(fingerbytes, 0, dest2, 4, fingerbytes.length);
                }
                int res1=1,res2=1;
                if (dest1.length>0){ 
                    res1 = send_frame(FingerReaderFrame.CMD_ADD_FIRST_FINGER,dest1, showerrors,fr);
                }
                // The second template is sent only to readers set to two fingers per user. On
                // one-finger readers it is skipped without error.
                if (dest2.length>0 && fr.getFinger_per_user()==2)  res2= send_frame(FingerReaderFrame.CMD_ADD_SECOND_FINGER,dest2, showerrors,fr);
                else if (dest2.length > 0 && fr.getFinger_per_user()==1){}
                // Both fingers are sent before any result is checked. A 0 from either raises a
                // plain exception first. Only the first finger's 2 or 3 then map to
                // FingerTimeoutError or FingerExistsError; the second finger's 2 or 3 still return
                // 1.
                if (res1==0) throw new Exception("timeout del controlador, error al insertar..");
                if (res2==0) throw new Exception("timeout del controlador, error al insertar..");
                if (res1==2) throw new FingerTimeoutError();
                if (res1==3) throw new FingerExistsError();
                return 1;
           }
            return 0;
        }
     
  

    /**
     * Scans reader addresses with a short single probe each. It builds a FingerReader for every
     * address that answers and loads its finger list. ExploreSection runs it under a progress
     * dialog.
     */
    public class DetectReaderWorker  extends SwingWorker<String,Void> implements Cancellable{

        public ProgressHandle p;
        private boolean pending_cancel=false;
        private ProgressHandle p2;

        @Override
        protected String doInBackground() throws Exception {
            // With the <= test below, 100 addresses are probed, 0 through 99, and the handles
            // count up to 99.
            int num_test=99;
            p = ProgressHandleFactory.createHandle(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("DETECTANDO_NODOS_LECTOR_HUELLA..")+driver.toString(),this);
            p.start();
            p.switchToDeterminate(num_test);
             if (p2!=null)
                      p2.switchToDeterminate(num_test);
            if (driver != null){ 
                // Any open connection is closed first, so the scan starts on a fresh connect.
                driver.close();
                if(driver.connect()){
                    for(int idFinger=0; idFinger<=num_test && pending_cancel==false; idFinger++){

                        // Non-optimist probe: one write and one short wait, so silent addresses
                        // are passed quickly.
                        FingerReader fr = CheckandReadSystemParameter(idFinger,false);

                        if (fr!=null){ 
                             // Readers reporting class type 3 are marked sincronizable.
                             if (fr.getClass_type()==3) fr.sincronizable=true;
                            
                            // A short pause after the parameter and status exchange, before the
                            // finger list is paged in.
                            Thread.sleep(100);
                            ReadFingerlist(fr);
                            StatusDisplayer.getDefault().setStatusText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("detectedfingerreader")+" "+idFinger);
                        }

                        p.progress(idFinger);
                        // p2 is used here without a null check, so it must be set before the
                        // worker runs, as ExploreSection does.
                        p2.progress(idFinger);
                    }
                driver.close();
                }
            }
             return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("OPERACION_FINALIZADA");
        }

        @Override
        public void done() {
           // Runs after the scan. newNodesListener is told once, so node views can rebuild from
           // the readers found.
           p.finish();

           if (newNodesListener!=null)
                  newNodesListener.newNodesEvent();
        }

        @Override
        public boolean cancel() {
           // Only the flag is set; the scan stops before the next address.
           pending_cancel=true;
           return true;
        }

    }

     /**
      * Reopens the readers saved for a project. Each stored address is probed with the patient
      * optimist retry; readers that answer get their stored name and reader flag, and their finger
      * list is loaded. Readers that never answer are reported, recorded as undetected, and deleted
      * from the project in done.
      */
     public class FingerReaderOpenWorker  extends SwingWorker<String,Void> implements Cancellable{

        private final Collection<ReaderDB> readers;
        /**
         * Deletions are collected here and applied in done on the event thread, after the loop has
         * finished.
         */
        private final Collection<ReaderDB> readers_to_delete = new ArrayList<ReaderDB>();
        public ProgressHandle p;
        private ProgressHandle p2;
        private boolean pending_cancel=false;

        public FingerReaderOpenWorker(Collection<ReaderDB> readers) {
            this.readers = readers;
        }

        @Override
        protected String doInBackground() throws Exception {
            int i=0;
            p = ProgressHandleFactory.createHandle(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("DETECTANDO_NODOS_LECTOR_HUELLA.."), this);
            p.start();
            p.switchToDeterminate(readers.size());
            if (p2!=null)
                      p2.switchToDeterminate(readers.size());

            // The main project must be a FingerReaderProject, or this cast throws.
            FingerReaderProject project = (FingerReaderProject) OpenProjects.getDefault().getMainProject();

            if (driver != null){ 
                if(driver.connect()){
                    Iterator readerIterator = readers.iterator();
                    while (readerIterator.hasNext() && pending_cancel==false) {
                        ReaderDB readerDb = (ReaderDB) readerIterator.next();
                        int idReader = readerDb.Id;
                        String descReader = "";
                        descReader=readerDb.desc;
                        // Optimist probe: up to seven writes, each followed by a long wait, before
                        // the reader is given up.
                        FingerReader fr = CheckandReadSystemParameter(idReader,true);
                        if (fr!=null){ 
                            fr.setReader(readerDb.isReader);
                            fr.setName(readerDb.desc);
                            ReadFingerlist(fr);
                        } else {
                            NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("aviso_no_detecto_lector")+" "+readerDb.desc);
                            DialogDisplayer.getDefault().notify(d); 
                            // The undetected reader is recorded under the driver's unique
                            // identifier, the same key used for the deletion in done.
                            project.addUndetectedReader(readerDb, driver.getUniqueIdentifier());
                            readers_to_delete.add(readerDb);
                        }
                        i++;
                        p.progress(i);

                        if (p2!=null)
                             p2.progress(i);
                    }
                     driver.close();
            }
            }
            return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("OPERACION_FINALIZADA");
  
        }

        @Override
        public void done() {
            // Order: finish progress, delete the undetected readers, notify the listener, then
            // replace the root node's children with a fresh DBUserChildren, so the tree rebuilds
            // after the deletions.
            FingerReaderProject project = (FingerReaderProject) OpenProjects.getDefault().getMainProject();
            p.finish();
            //elminar lectores de la bd
             for (ReaderDB readerToDelete : readers_to_delete) {
                 project.deleteReader(readerToDelete, driver.getUniqueIdentifier());
             }
             if (newNodesListener!=null)
                  newNodesListener.newNodesEvent();
            
              project.rootNode.setChildren2(Children.create(new DBUserChildren(project), true)); 
        }

        @Override
        public boolean cancel() {
            pending_cancel=true;
            return true;
        }
    }
    
    /**
     * The lock flag held by AddMultipleFingerandReaderWorker while it runs; in this class no other
     * code checks it.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
        
    /**
     * Keeps a single listener; a new call replaces the previous one.
     */
    public void setCollectListener(collectListener l){
        collectListener=l;
    }
    /**
     * Despite the name, this replaces any earlier listener rather than adding another.
     */
    public void addEventListener(ChangeNodesListener l){
        newNodesListener = l;
    }

    @Override
    public void DataEvent(byte[] data) {
        for ( int i=0; i < data.length; i++ ) {
            queue.put((byte) (data[i] & 0xFF));
        }
    }
    
    @Override
    public String getName() {
        return "Finger Reader Protocol V1.0";
    }

    @Override
    public FrmxDriver getDriver() {
        return driver;
    }
    
    /**
     * Runs the worker and blocks the caller until the frame exchange ends. Every exception from
     * get() is discarded.
     */
    public void Trade(FingerReader fr,boolean b){
        TradeWorker worker = new TradeWorker(fr,b);
        worker.execute();
        try {
            Object get = worker.get();
        } catch (Exception ex) {
        } 
    }
    
    /**
     * Same blocking pattern as Trade, for BlockWorker.
     */
    public void Block(FingerReader fr,boolean b){
        BlockWorker worker = new BlockWorker(fr, b);
        worker.execute();
        try {
            Object get = worker.get();
        } catch (Exception ex) {
        } 
    }
    
     /**
      * Same blocking pattern as Trade, for UnLockWorker.
      */
     public void UnLock(FingerReader fr,boolean b){
        UnLockWorker worker = new UnLockWorker(fr, b);
        worker.execute();
        try {
            Object get = worker.get();
        } catch (Exception ex) {
        } 
    }
    
    /**
     * The driver is closed before the worker connects again. The call returns at once, and the
     * captured template arrives later through collectListener.
     */
    public void CollectFinger(FingerReader fr,int template){
        driver.close();
        CollectWorker worker = new CollectWorker(fr,template); 
        worker.execute(); 
    }
    
    /**
     * Blocks until both reads are done; InterruptedException and ExecutionException are printed
     * rather than thrown.
     */
    public void ReadBothFingers(FingerReader fr,Finger f){
        ReadFingersWorker worker = new ReadFingersWorker(fr,f); 
        worker.execute();
        try {
            Object get = worker.get();
        } catch (InterruptedException ex) {
            Exceptions.printStackTrace(ex);
        } catch (ExecutionException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * Returns the worker unstarted; nothing is sent until the caller executes it.
     */
    public SwingWorker DeleteFinger(FingerReader r, Collection<Finger> f){
         DeleteFingerWorker worker = new DeleteFingerWorker(r,f);
         return worker;
    }


    
    /**
     * Returns the worker unstarted, so the caller can set p2 before calling execute.
     */
    public SwingWorker AddMultipleFinger(Collection<FingerReader> fr,Collection<FingerUser> users,int clase){
        AddMultipleFingerandReaderWorker worker = new AddMultipleFingerandReaderWorker(fr,users,clase);

        return worker;
    }

 /**
  * Unlike the two factories above, this one starts the worker before returning it.
  */
 public SwingWorker AddFinger(FingerReader fr,FingerUser user,boolean showerrors){
        AddFingerWorker worker = new AddFingerWorker(fr,user,showerrors);

         worker.execute();
        return worker;
    }
    
  
  /**
   * Wipes a reader. In interactive mode it asks first and returns false on anything but Yes. It
   * then connects, zeroes the model's user count, formats the reader's system area, and sends
   * delete-all. The result is format_system's result, or false when connect fails.
   */
  public boolean DeleteUsersandResetReaderParam(FingerReader reader,boolean interactive){
             byte[] data_param32b = new byte[32];
             boolean confirm=false;
             boolean ret_value=true;
             if (interactive) {
                      

                NotifyDescriptor d = new NotifyDescriptor.Confirmation(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("¿ESTÁ_SEGURO?_TODOS_LOS_USUARIOS_DEL_LECTOR_SERÁN_ELIMINADOS!"),ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("RESET"),  NotifyDescriptor.YES_NO_OPTION);
                Object retn = DialogDisplayer.getDefault().notify(d);
                if(retn != NotifyDescriptor.YES_OPTION){
                  return false;
              }else confirm=true;

            }else confirm=true;
             
             if ( confirm && driver.connect() ){
                 driver.addDataListener(this);

                 // The in-memory user count is reset before the hardware is touched.
                 reader.setUser_number(0);
                 // The return value comes from format_system only; the delete-all that follows
                 // does not affect it.
                 ret_value=format_system(reader);
                 // DeleteAllFingerfromReader closes the driver, so this method returns with the
                 // link closed.
                 DeleteAllFingerfromReader(reader);     
  
                 return ret_value;
             }
             return false;
      }
    
  public void SaveReaderParam(FingerReader f1){
        SaveReaderWorker worker = new SaveReaderWorker(f1);
        worker.execute();
    }
  
  public void BlinkLedsandBuzz(FingerReader f,boolean on){
       // Nothing is sent when the module preference sendnotifications is false. It defaults to
       // true.
       if (NbPreferences.forModule(AjustesInstalacionLectorHuellaPanel.class).getBoolean("sendnotifications", true)){
              byte[] frameon = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_TEST, (byte)f.getId(), new byte[]{2,1});
              byte[] frameoff = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_TEST, (byte)f.getId(), new byte[]{2,0});

              byte[] frameonBuzz = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_TEST, (byte)f.getId(), new byte[]{3,1});
               byte[] frameoffBuzz = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_TEST, (byte)f.getId(), new byte[]{3,0});

               // On sends frameon, then frameonBuzz, pauses, then frameoffBuzz, so the buzz is
               // short and frameon's state remains until a call with on false sends frameoff. Each
               // reply waits up to 200 and is discarded. The method never connects, so the caller
               // must have done so.
               if (on){
                   driver.write(frameon);
                   try {
                       byte[] response = waitResponse(200);
                   } catch (Exception ex ) { }
                   driver.write(frameonBuzz);
                   try {
                       byte[] response = waitResponse(200);
                   } catch (Exception ex) { }
                   try {
                       Thread.sleep(200);
                   } catch (InterruptedException ex) {
                   }
                    driver.write(frameoffBuzz);
                    try {
                       byte[] response = waitResponse(200);
                   } catch (Exception ex ) { }
               }else{
                  driver.write(frameoff);
                  try {
                       byte[] response = waitResponse(200);
                   } catch (Exception ex ) { Exceptions.printStackTrace(ex); }
               }
       }
  }
  
  /**
   * Unlike BlinkLedsandBuzz, this one connects and closes the driver itself and waits up to 500
   * after each frame.
   */
  public void Buzz(FingerReader f){

   byte[] frameon2 = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_TEST, (byte)f.getId(), new byte[]{3,1});
   byte[] frameoff2 = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_TEST, (byte)f.getId(), new byte[]{3,0});

        if(driver.connect()){
           driver.write(frameon2);
           try {
               byte[] response = waitResponse(500);
           } catch (Exception ex ) { }
           driver.write(frameoff2);
           try {
               byte[] response = waitResponse(500);
           } catch (Exception ex ) { }
            driver.close();
       }

  }
  
  /**
   * The payload is always {1}. The frame is written and the driver closed without waiting for any
   * reply.
   */
  public void ChangeMode(FingerReader f,boolean on){  
       byte[] frameon = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_CHANGE_MODE, (byte)f.getId(), new byte[]{1});

        if(driver.connect()){
           driver.write(frameon);
           driver.close();
       }

  }
  
  /**
   * Deletes one user id on a reader by wrapping an inner finger frame inside a CMD_TRANSMIT frame.
   * The reply is awaited and ignored, and the driver is left as it was.
   */
  private void DeleteFingerfromReader(FingerReader f,int finid){
      byte[] frame_delete_user = FingerReaderFrame.getFingerFrame(FingerReaderFrame.UF_DT, finid, 0,(byte)0); 
      byte[] destino = new byte[frame_delete_user.length+2];
      System.arraycopy(frame_delete_user, 0, destino, 2, frame_delete_user.length);
      // Two-byte big-endian length prefix in front of the inner frame. An inner length of 300
      // gives {0x01, 0x2C}; length / 256 gives the high byte and the byte cast keeps the low byte.
      destino[0] = (byte) (frame_delete_user.length / 256);
      destino[1] = (byte) (frame_delete_user.length);  
      byte[] framedelete = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_TRANSMIT, (byte)f.getId(), destino);
      driver.write(framedelete);
       try {
           byte[] response = waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
       } catch (Exception ex) {
       }
  }
  
  private void DeleteAllFingerfromReader(FingerReader f){
      // Connects only if not already connected, so it works both inside a session and alone;
      // either way the driver is closed on exit.
      if (!driver.isConnected()) driver.connect();
      byte[] frame_delete_allusers = FingerReaderFrame.getFingerFrame(FingerReaderFrame.UF_DA, 0, 0,(byte)0); 
      byte[] destino = new byte[frame_delete_allusers.length+2];
      System.arraycopy(frame_delete_allusers, 0, destino, 2, frame_delete_allusers.length);
      destino[0] = (byte) (frame_delete_allusers.length / 256);
      destino[1] = (byte) (frame_delete_allusers.length);  
      byte[] framedelete = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_TRANSMIT, (byte)f.getId(), destino);
      driver.write(framedelete);
       try {
           byte[] response = waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
       } catch (Exception ex) {
           driver.close();
       }
      driver.close();
  }
    /**
     * Sends the finger id then the new global id, each as two big-endian bytes, to the finger's
     * own reader. It does not connect, and it ignores the reply.
     */
    public void MakeGlobal(Finger f,int GlobalID){
       byte[] bglobal_id = {(byte)((GlobalID & 0xFF00) >>> 8) ,(byte) (GlobalID & 0xFF)};
       byte[] bfinger_id = {(byte)((f.getnFingerID() & 0xFF00) >>> 8) ,(byte) (f.getnFingerID() & 0xFF)};
       byte[] dest = new byte[bglobal_id.length + bfinger_id.length];
       System.arraycopy(bfinger_id, 0, dest, 0, 2);
       System.arraycopy(bglobal_id, 0, dest, 2, 2);
       byte[] frame_makeglobal = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_GLOBAL_FINGER, (byte)f.getFr().getId(), dest);
       driver.write(frame_makeglobal);
       try {
           byte[] response = waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
       } catch (Exception ex) {
          
       } 
    }

    private GetIncidencesWorker incidencesWorker;

    /**
     * Each call pauses the worker of the call before; active starts a new one. The worker polls
     * its pause flag once a second and returns when the flag is set.
     */
    @Override
    public void setIncidences(boolean active) {
       if (incidencesWorker != null) {
         incidencesWorker.pausado = true;
       }
       if (!active) {
         return;
       }
       // The driver is connected before the worker starts and is not closed here.
       driver.connect();
       incidencesWorker = new GetIncidencesWorker();
       try {
         incidencesWorker.execute();
       }catch (Exception ex) {
         Exceptions.printStackTrace(ex);
       }  
    }

    @Override
    public String getVersion() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Clears the detected-reader list, registers this listener, and runs a DetectReaderWorker
     * under a progress dialog. The worker is passed as the Runnable, so its run() does the scan
     * instead of execute(). p2 is set first because the worker uses it unguarded.
     */
    public void ExploreSection(){
        sectionReaders.clear();
        driver.addDataListener(this);
        DetectReaderWorker worker = new DetectReaderWorker();
        sectionReaders.clear();
        ProgressHandle progress = ProgressHandleFactory.createHandle( ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("DETECTANDO_NODOS_LECTOR_HUELLA..")+" "+  driver.toString(),worker);
        worker.p2 = progress;
        ProgressUtils.showProgressDialogAndRun(worker, progress, true);     
    }
    
    /**
     * Clears the detected list, registers this listener, then runs FingerReaderOpenWorker and
     * blocks until it ends, printing any InterruptedException or ExecutionException.
     */
    public void OpenSection(Collection<ReaderDB> readers){  
        sectionReaders.clear();
        driver.addDataListener(this);
        sectionReaders.clear();
        FingerReaderOpenWorker worker = new FingerReaderOpenWorker(readers);
        worker.execute();
        try {
            Object get = worker.get(); 
        } catch (InterruptedException ex) {
            Exceptions.printStackTrace(ex);
        } catch (ExecutionException ex) {
            Exceptions.printStackTrace(ex);
        }
   }


    /**
     * Holds no state besides its pause flag. It sleeps in one-second steps until setIncidences
     * sets that flag.
     */
    public class GetIncidencesWorker extends SwingWorker<String,Void> implements Cancellable{
        /**
         * volatile, so the flag set from setIncidences on another thread is seen by the sleeping
         * loop.
         */
        volatile boolean pausado=false;
        @Override
        protected String doInBackground() throws Exception {
             while(!pausado){Thread.sleep(1000);}
             return null;
        }

        @Override
        public boolean cancel() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Not final; it starts equal to ID_M4.
     */
    public static int MAX_ID_USER=1004;
    public static final int ID_M1=1001,ID_M2=1002,ID_M3=1003,ID_M4=1004;
    
    /**
     * Single listener told when a detect or open run finishes.
     */
    private ChangeNodesListener newNodesListener;
    private collectListener collectListener;

    private boolean locked=false;
    /**
     * Filled by CheckandReadSystemParameter with readers that pass the project's class filter, and
     * cleared by ExploreSection and OpenSection before each run.
     */
    public List<FingerReader> sectionReaders = new ArrayList<FingerReader>();
    
    /**
     * Copies length bytes starting at pos and converts them with UtilData.byteArrayToInt. Reading
     * past the end of data throws from System.arraycopy.
     */
    private int getBytes(byte[] data,int pos,int length){
        byte[] dest = new byte[length];
        System.arraycopy(data, pos, dest,0, length);
        int extractedInt = UtilData.byteArrayToInt(dest);
        return  extractedInt;
    }
    
    /**
     * Returns a new array of length bytes copied from data at pos; too short a source throws
     * IndexOutOfBoundsException.
     */
    private byte[] extractBytes(byte[] data,int pos,int length){
        byte[] dest = new byte[length];
        System.arraycopy(data, pos, dest,0, length);
        return  dest;
    }

    /**
     * Pages the reader's finger list into fr, one request per packet, adding each entry as a
     * Finger. It stops when the users read so far equal the reported total, or on a bad reply, a
     * missing reply or an exception.
     */
    private void ReadFingerlist(FingerReader fr){
        int pckId=0;
        boolean cond=false;
        int wRdNum=0;
        do{
            // The request payload is {0, 0, packet number}, with the packet number cast to byte.
            byte[] frame_finger_list1 = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_READ_FINGER_LIST, (byte)fr.getId(), new byte[]{0x00,0x00,(byte)pckId});
            driver.write(frame_finger_list1);
            try {
                byte[] response = waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
                if (response!=null){
                    // Only an ack from the same reader address that echoes the requested packet
                    // number at POS_CMD+3 is accepted.
                    if (response[FingerReaderFrame.POS_CMD]==FingerReaderFrame.CMD_READ_FINGER_LIST_ACK && response[FingerReaderFrame.POS_ADDR]==fr.getId() && response[FingerReaderFrame.POS_CMD+3] ==pckId ){
                        int num_usuarios_total = getBytes(response,FingerReaderFrame.POS_CMD+FingerReaderFrame.PARAM_READ_FINGER_TOTAL_USER_NUM,FingerReaderFrame.PARAM_READ_FINGER_TOTAL_USER_NUM_SIZE);
                        // The user count in this packet is read as an unsigned byte.
                        int current_pack_users = (response[FingerReaderFrame.POS_CMD+FingerReaderFrame.PARAM_READ_FINGER_CURR_PCK_NO_USERS] & 0xFF);
                        for (int user=0;user <current_pack_users;user++){
                            // Each entry is 4 bytes. The first word holds the finger id in its low
                            // 12 bits and the finger number in its top 4 bits; the second word is
                            // the global id. For example, a first word of 0x2005 gives finger id 5
                            // and finger number 2.
                            int nFingerID = ( getBytes(response,FingerReaderFrame.POS_CMD + FingerReaderFrame.PARAM_READ_FINGER_TOTAL_FINGER_OFFSET + (user*4) , 2 )) & 0xFFF;
                            int nGlobalID = (getBytes(response,FingerReaderFrame.POS_CMD + FingerReaderFrame.PARAM_READ_FINGER_TOTAL_FINGER_OFFSET +2+ (user*4) , 2 ) );
                            int nFingerNum = (getBytes(response,FingerReaderFrame.POS_CMD + FingerReaderFrame.PARAM_READ_FINGER_TOTAL_FINGER_OFFSET + (user*4) , 2 ) & 0xF000) >>>12;         
                            Finger finger = new Finger(fr,nFingerID, nGlobalID,nFingerNum,0);   
                            fr.AddFinger(finger);
                        }
                        wRdNum+= current_pack_users;
                        // For example, a total of 25 delivered as 10, 10 and 5 takes three
                        // requests with packet numbers 0, 1 and 2. A total of 0 with an empty
                        // first packet stops after one request.
                        cond=(num_usuarios_total==wRdNum);  
                        pckId++;
                    }else{
                            cond=true; //salimos del bucle si la respuesta es incorrecta
                            final NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ERROR:_RESPUESTA_INCORRECTA_DEL_LECTOR_")+" "+fr);
                            DialogDisplayer.getDefault().notify(d);
                    }
                }else{
                     cond=true; //salimos del bucle si no hay respuesta
                     final NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ERROR:_NO_HUBO_RESPUESTA_DEL_LECTOR_")+" "+fr);
                     DialogDisplayer.getDefault().notify(d);
                }
            } catch (Exception ex) {
                // An exception ends paging silently, keeping the fingers already added to fr.
                cond=true;
            }
        }while (cond==false);   
        
    }
    
    /**
     * Probes one address for its system parameters. On a valid ack it builds a FingerReader bound
     * to this protocol, adds firmware details when the status query answers, and registers the
     * reader with sectionReaders and the project when its class passes the project's filter. It
     * returns null on no reply, a wrong ack, or any exception.
     */
    private FingerReader CheckandReadSystemParameter(int idAddr,boolean optimist){
       byte[] frame_test = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_READ_SYSTEM_PARAM, (byte)idAddr, new byte[0]);
       int max_reintentos=6,reintentos=0;
       driver.write(frame_test);
       try { 
           driver.addDataListener(this);
           // Optimist mode waits 5000 and, while no reply comes, writes again up to six more
           // times, each retry also waiting 5000: up to seven writes in all. Otherwise it makes
           // one write with a 200 wait.
           byte[] response = waitResponse(optimist?5000:200);
           if (optimist) { 
               while(response==null && reintentos < max_reintentos){
                   driver.write(frame_test);
                   response = waitResponse(optimist?5000:200+((reintentos+1)*200));
                   reintentos++;
               }
           } 
           if (response == null) return null;
           if (response[FingerReaderFrame.POS_CMD]!=FingerReaderFrame.CMD_READ_SYSTEM_PARAM_ACK || response[FingerReaderFrame.POS_ADDR]!=(idAddr & 0xFF) ){
               return null;
           }
           // Mirrors SaveReaderWorker's layout: the flag is true only for the two bytes 0xFFFF.
           boolean db_no_inpc = ( getBytes(response,FingerReaderFrame.POS_DATA+FingerReaderFrame.PARAM_DB_NO_INPC,2) == 0xFFFF);  
           int user_number = ( getBytes(response,FingerReaderFrame.POS_DATA+FingerReaderFrame.PARAM_USER_NUMBER,2) );
           // The single-byte fields are read as signed Java bytes, so stored values above 127 come
           // out negative.
           int net_adress = ( response[FingerReaderFrame.POS_DATA+FingerReaderFrame.PARAM_NET_ADDRESS] );
           int class_type = ( response[FingerReaderFrame.POS_DATA+FingerReaderFrame.PARAM_CLASS_TYPE] );
           int m1_global = ( response[FingerReaderFrame.POS_DATA+FingerReaderFrame.PARAM_M1_GLOBAL] );
           int m2_global = ( response[FingerReaderFrame.POS_DATA+FingerReaderFrame.PARAM_M2_GLOBAL] );
           int tr_global = ( response[FingerReaderFrame.POS_DATA+FingerReaderFrame.PARAM_TR_GLOBAL] );
           int un_global = ( response[FingerReaderFrame.POS_DATA+FingerReaderFrame.PARAM_UN_GLOBAL] );
           int opentime = ( response[FingerReaderFrame.POS_DATA+FingerReaderFrame.PARAM_OPEN_TIME] );
           int sensortime = ( response[FingerReaderFrame.POS_DATA+FingerReaderFrame.PARAM_SENSOR_TIME] );
           int auxtime = ( response[FingerReaderFrame.POS_DATA+FingerReaderFrame.PARAM_AUX_TIME] );
           int fingerperuser = ( response[FingerReaderFrame.POS_DATA+FingerReaderFrame.PARAM_FINGER_PER_USER] );
           int aux_type = ( response[FingerReaderFrame.POS_DATA+FingerReaderFrame.PARAM_AUX_TYPE] );

           // AUX_TYPE.get maps the stored ordinal back to the enum, the reverse of the ordinal()
           // write in SaveReaderWorker.
           FingerReader reader = new FingerReader(idAddr,db_no_inpc,user_number,net_adress,class_type,m1_global,m2_global,tr_global,un_global,opentime,sensortime,auxtime,fingerperuser,FingerReader.AUX_TYPE.get(aux_type));
           // Binding the reader to this protocol makes calls through reader.protocolo, such as
           // AddUser in the batch worker, use this instance's driver.
           reader.setProtocolo(this);
           
           // The status query is optional. Without a valid ack the reader is still returned, just
           // without version or position details.
           byte[] frame_firmware = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_STATUS_QUERY, (byte)idAddr, new byte[0]);
           driver.write(frame_firmware);
           response =  waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
           if (response!=null && response[FingerReaderFrame.POS_CMD]==FingerReaderFrame.CMD_STATUS_QUERY_ACK && response[FingerReaderFrame.POS_ADDR]==(idAddr & 0xFF) ){
               // Versions are two signed byte values joined as "a.b". For each date and time
               // field, the byte's decimal text is parsed as hex, so a byte of 24 becomes "24",
               // read as 0x24, which is 36 and gives "36". Years get a "20" prefix.
               int  position=response[FingerReaderFrame.POS_CMD+1];
               String boot_version = response[FingerReaderFrame.POS_CMD+2]+"."+response[FingerReaderFrame.POS_CMD+3],
               boot_compile="20"+UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+4]+"", 16).intValue(), 2)+"/"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+5]+"", 16).intValue(), 2)+"/"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+6]+"", 16).intValue(), 2)+" (" 
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+7]+"", 16).intValue(), 2)+":"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+8]+"", 16).intValue(), 2)+":"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+9]+"", 16).intValue(), 2)+")",  
               boot_download="20"+UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+10]+"", 16).intValue(), 2)+"/"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+11]+"", 16).intValue(), 2)+"/"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+12]+"", 16).intValue(), 2)+" (" 
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+13]+"", 16).intValue(), 2)+":"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+14]+"", 16).intValue(), 2)+":"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+15]+"", 16).intValue(), 2)+")",  
               serv_version = response[FingerReaderFrame.POS_CMD+16]+"."+response[FingerReaderFrame.POS_CMD+17], 
               serv_compile="20"+UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+18]+"", 16).intValue(), 2)+"/"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+19]+"", 16).intValue(), 2)+"/"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+20]+"", 16).intValue(), 2)+" (" 
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+21]+"", 16).intValue(), 2)+":"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+22]+"", 16).intValue(), 2)+":"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+23]+"", 16).intValue(), 2)+")",  
               serv_download="20"+UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+24]+"", 16).intValue(), 2)+"/"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+25]+"", 16).intValue(), 2)+"/"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+26]+"", 16).intValue(), 2)+" (" 
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+27]+"", 16).intValue(), 2)+":"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+28]+"", 16).intValue(), 2)+":"
                       +UtilData.ZeroFillNumber(Integer.valueOf(response[FingerReaderFrame.POS_CMD+29]+"", 16).intValue(), 2)+")";
               reader.setFirmversion(boot_version);
               reader.setPosition(position);
               reader.setBootCompile(boot_compile);
               reader.setBootDownload(boot_download);
               reader.setServVersion(serv_version);
               reader.setServCompile(serv_compile);
               reader.setServDownload(serv_download);
            }  
           FingerReaderProject project = (FingerReaderProject) OpenProjects.getDefault().getMainProject();
           int code_class = project.getTipoClase().getCode();

           // With CLASS_ALL every reader is registered; otherwise only readers whose class type
           // equals the project's class code are registered.
           if (project.getTipoClase()!=FingerReaderProject.CLASS_TYPE.CLASS_ALL) {
              if (reader.getClass_type()==code_class){
                sectionReaders.add(reader);
                project.addDetectedReader(reader);
              }
           }else{
                sectionReaders.add(reader);
                project.addDetectedReader(reader);         
           }
             
           // Returned even when the class filter left it unregistered, so callers still load its
           // finger list.
           return reader;

       } catch (Exception ex ) { 
            // Any exception during the exchange or decoding is treated as no reader at this
            // address.
            return null;
        }
    }

   
}
