/*
 * Command-line tool that logs into an IMAP mailbox over IMAPS, finds messages newer than the
 * timestamp kept in read.txt, and saves the attachments of messages whose sender or subject
 * matches the filters. main checks seven arguments and a code derived from today's date, then the
 * constructor connects and calls printAllMessages. That method picks the range of messages and
 * hands each one to printEnvelope for filtering, which calls AttachmentStore to write the files.
 * The shared state is the filter fields set in the constructor plus three files in the working
 * directory: read.txt as the resume point, RData.txt as a one-line log of stored attachments, and
 * Error.txt holding the latest error text.
 */
package tap.cc.pack;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailReader 
{ 
    /**
     * Kept as a field so the open Inbox outlives the local store handle inside the constructor.
     */
    Folder inbox; 
    /**
     * Stored already lowercased by main, because printEnvelope matches it against a lowercased
     * message subject.
     */
    private String Subject;
    /**
     * The value "NO" turns sender matching off, so only the subject filter decides.
     */
    private String FromAdd;
    /**
     * Joined to the attachment name by plain string concatenation, so it must already end with a
     * path separator.
     */
    private String File_Path;
    /**
     * Positions of each value in the command-line array.
     */
    private static final int email =0;
    private static final int pass = 1;
    private static final int mailserver =2;
    private static final int sub = 3;
    private static final int frm = 4;
    private static final int FPathindex = 5;
    private static final int TimeCodeindex = 6;
    
    /**
     * main rejects fewer than this many arguments, and it ignores any extra arguments.
     */
    private static final int TOTAL_ARGS_COUNT = 7;
   public static void main(String[] args)
   {            
        try{     
            if (args.length < TOTAL_ARGS_COUNT) {
                throw new Exception("Invalid Number of arguments");
            }
                      
            
            String Email = args[email];
            String Pwd = args[pass];
            String ImapServer = args[mailserver];
            String Subject = args[sub];
            String FromAddress = args[frm];
            String FPath = args[FPathindex];
            String CCode = args[TimeCodeindex];
            
            
            // The day, year and month digits of today are read as one number, scaled by a fixed
            // factor and formatted with at most three decimals. The result must match the seventh
            // argument exactly as text, or nothing is read.
            DateFormat dateFormat1 = new SimpleDateFormat("yyyyddMM");
            java.util.Date Cdate = new java.util.Date();
            String Datestr = dateFormat1.format(Cdate);         
            double SysTimeCode = Double.parseDouble(Datestr) * 86.37 ;        
            DecimalFormat df = new DecimalFormat("#.###");
            String CC = df.format(SysTimeCode);
            if(CC.equals(CCode)){
                // The password can carry these words in place of &, % and ^, and they are turned
                // back into the symbols here before login.
                Pwd = Pwd.replace("Ampercent", "&").replace("Persent", "%").replace("Caret", "^");
                // All the work happens inside the constructor; the instance itself is not kept.
                new MailReader(ImapServer,Email,Pwd,Subject.toLowerCase(),FromAddress,FPath);
            }
            else{
                DisplayError("UnAuthorised Access!");
                throw new Exception("UnAuthorised Access!");
            }
        }catch(Exception ex){
            System.out.println(ex);
            // A null message, such as from a NullPointerException, is written to Error.txt as the
            // text "null".
            DisplayError(ex.getMessage());
        }
   }    
   private static void DisplayError (String ErrorMsg)
   {
    try {
        // Opened with append false, so Error.txt only ever holds the most recent error, and a
        // failure to write it is silently ignored.
        PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter("Error.txt", false)));
        writer.println(ErrorMsg);
        writer.close();
        } catch (IOException e) {
    }
   }     
   public MailReader(String ImapServer, String email, String Pwd, String Subject,String FromAdd,String FPath) { 
        this.Subject = Subject;
        this.FromAdd = FromAdd;
        this.File_Path = FPath;
        // This changes the JVM-wide system properties rather than a private copy.
        Properties props = System.getProperties(); 
        props.setProperty("mail.store.protocol", "imaps"); 

        try { 
            Session session = Session.getDefaultInstance(props, null); 
            Store store = session.getStore("imaps"); 
            store.connect( ImapServer, email, Pwd);
            inbox = store.getFolder( "Inbox" ); 
            // READ_WRITE together with close(true) below lets the server expunge messages flagged
            // as deleted when the folder closes.
            inbox.open(Folder.READ_WRITE); 
            Message messages[] = inbox.getMessages();
            System.out.println(inbox.getMessageCount());
            try {
                printAllMessages(messages);
                // Reached only when every message is handled, so an exception skips closing the
                // folder and the store.
                inbox.close(true);
                store.close();
            } 
            catch (Exception ex) {
                DisplayError(ex.getMessage());
                System.out.println("Exception arise at the time of read mail" );
                ex.printStackTrace();
            }      
        } 
        catch (NoSuchProviderException e) { 
          DisplayError(e.getMessage());
          e.printStackTrace(); 
          System.exit(1); 
        } 
        catch (MessagingException e) { 
          DisplayError(e.getMessage());        
          e.printStackTrace(); 
          System.exit(2); 
        } 
    } 
        // Process messages received after the date stored in read.txt
        public void printAllMessages(Message [] msgs) throws Exception 
        {         
            // newCount is the number of newest messages to process; the code assumes the array is
            // ordered oldest to newest by received date.
            int newCount = 0,Mlength = msgs.length;
            boolean flag = false;
            File file = new File("read.txt");
            double Readdata = 0;            
            if(file.exists()){
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line = br.readLine();
                // The stored value is a yyyyMMddHHmmss timestamp read as a number, so a numeric
                // comparison follows time order, and 14 digits fit exactly in a double.
                Readdata = Double.parseDouble(line);
                br.close();
            }
            // With no resume point, at most the newest 1000 messages are taken.
            if(Readdata == 0){
                if(Mlength > 1000){
                    newCount = 1000;
                }
                else{
                    newCount = Mlength;
                }
            }
            else if(Readdata!= 0){
                // Example: 250 messages with the stored time at index 199: index 150 is older, so
                // the window steps forward one at a time until index 200, giving newCount 50. If
                // every message is older, newCount falls to 0 and nothing is processed.
                newCount = Math.min(100, Mlength);
                // Walks back from the newest message in windows of 100; i is reset inside the
                // body, and the loop's i++ then lands on Mlength-newCount, the window start.
                for(int i=(Mlength-newCount);i< (Mlength);i++){
                    // Clamps the start when the window is larger than the inbox.
                    if(i<0){
                        i=0;
                    }
                    Date Rdt = msgs[i].getReceivedDate();       
                    String Rdate = new SimpleDateFormat("yyyyMMddHHmmss").format(Rdt);
                    double Writedata = Double.parseDouble(Rdate);
                    // Once a message at or before the stored timestamp is seen, flag is set and
                    // newCount shrinks by one per step, so the window start moves forward until a
                    // newer message is found, which triggers the break.
                    if(Writedata <= Readdata){
                        newCount = newCount -1;
                        i = (Mlength-newCount-1);
                        flag = true;
                    }
                    else if(!flag && i > 0){
                        // Example: 250 messages with index 150 newer: newCount becomes 200, and
                        // the next index checked is 50.
                        newCount = newCount + 100;
                        i = (Mlength-newCount-1);
                    }
                    else{                            
                        // The newer messages start at i, or at the oldest message if all are newer.
                        newCount = Mlength - i;
                        break;
                    }
                }
            }
            // Processes the last newCount messages, oldest first.
            for(int i=(Mlength-newCount);i< (Mlength);i++){
                MimeMessage m = (MimeMessage)msgs[i];
                String MsgId = m.getMessageID();
                Date Rdt = m.getReceivedDate();       
                String Rdate = new SimpleDateFormat("yyyyMMddHHmmss").format(Rdt);
                printEnvelope(msgs[i],MsgId,Rdt);
                // read.txt is rewritten after each message, so a run that stops partway resumes
                // after the last message whose handling finished.
                PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter("read.txt", false)));
                writer.println(Rdate);
                writer.close();
            }
        } 
        // Store the attachments of a message matching the sender or subject filters
        public void printEnvelope(Message message,String MsgId,Date MsgReceivedDate) throws Exception 
        {         
            String subject_val= message.getSubject();            
            if(subject_val==null){
                // A placeholder stands in for a missing subject, so the lowercasing below cannot
                // fail on null.
                subject_val="XYZ";
            }
            subject_val=subject_val.toLowerCase();           
            // When sender filtering is off, a message goes on only if its subject contains the
            // configured subject text.
            if((FromAdd.equals("NO")) && !(subject_val.contains(Subject))){
                return;
            }
            
            Address [] a = message.getFrom();
            if(a==null){
                // Without a From header only the subject can match: the configured text or one of
                // the fixed lowercase phrases.
                if(subject_val.contains(Subject) ||
                            subject_val.contains("receipt of itrv at cpc") ||
                                subject_val.contains("non receipt of itr v for pan") ||
                                    subject_val.contains("notice u/s 245") ||
                                        subject_val.contains("income tax return status for pan") ||
                                            subject_val.contains("status of your itr filed with cpc")){
                    AttachmentStore(message,MsgId,subject_val,MsgReceivedDate);
                }
                return;
            }
            // The test runs once for each sender address, matching the address case-insensitively
            // or any of the same subject phrases.
            for (int j=0; j<a.length; j++) {
                    if ((((InternetAddress)a[j]).getAddress().equalsIgnoreCase(FromAdd)) ||
                            subject_val.contains(Subject) || 
                            subject_val.contains("receipt of itrv at cpc") ||
                                subject_val.contains("non receipt of itr v for pan") ||
                                    subject_val.contains("notice u/s 245") ||
                                        subject_val.contains("income tax return status for pan") ||
                                            subject_val.contains("status of your itr filed with cpc")){
                       
                        AttachmentStore(message,MsgId,subject_val,MsgReceivedDate);
                    }
            }
        } 
        // This method is for print the content of the message 
        public void getContent(Message msg) { 
            try { 
                String contentType = msg.getContentType(); 
                System.out.println("Content Type : " + contentType); 
                // This cast assumes multipart content; other content throws ClassCastException,
                // which the catch below logs.
                Multipart mp = (Multipart)msg.getContent(); 
                int count = mp.getCount(); 
                for (int i = 0; i < count; i++) 
                dumpPart(mp.getBodyPart(i)); 
                
            } 
            catch (Exception ex) {
                DisplayError(ex.getMessage());
                System.out.println("Exception arise at get Content"); 
                ex.printStackTrace();
            } 
        } 

        /* This method writes the content of a part of a MimeMessage to the screen. 
         * It is mainly useful to get the content of a multipart message. 
         */ 
        public void dumpPart(Part p) throws Exception 
        { 
            InputStream is = p.getInputStream(); 
            // Wrapping makes the byte-at-a-time reads below go through a buffer.
            if (!(is instanceof BufferedInputStream)) { 
                        is = new BufferedInputStream(is); 
            } 
            System.out.println("Message : ");
            int c; 
            while ((c = is.read()) != -1) {
                        // Raw bytes are copied unchanged to standard output, with no charset
                        // decoding.
                        System.out.write(c);
            }              
            
        } 
        private static String attachmentBaseName(String name)
        {
            // Cuts at whichever of / or \ comes last, so the file is written straight into
            // File_Path. For example, "a/b\c.pdf" becomes "c.pdf".
            int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            String base = name.substring(cut + 1);
            if (base.equals(".") || base.equals("..")) {
                // A bare "." or ".." becomes "_" or "__", so the name never refers to a directory.
                base = base.replace('.', '_');
            }
            return base;
        }
        private void AttachmentStore(Message message,String MsgId,String MsgSubject,Date MsgRDate) throws IOException, MessagingException
        {
                // Read and write failures go on to the caller, so read.txt stays at the last
                // message that was fully stored.
                try{
                    Multipart multipart = (Multipart) message.getContent();
                    // The marker stays in place when no part has an attachment disposition, and
                    // then RData.txt is left alone.
                    String FileName = "NONE";
                    for (int i =0; i<multipart.getCount(); i++) {

                    BodyPart bodyPart = multipart.getBodyPart(i);
                    if (Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition())) {
                        // A later attachment with the same name overwrites the file, and only the
                        // last name saved is recorded below.
                        FileName = attachmentBaseName(bodyPart.getFileName().trim());          
                        File f = new File(File_Path+FileName);
                        try (InputStream is = bodyPart.getInputStream();
                                FileOutputStream fos = new FileOutputStream(f)) {
                            byte[] buf = new byte[4096];
                            int bytesRead;
                            while((bytesRead = is.read(buf))!=-1) {                        
                                fos.write(buf, 0, bytesRead);
                            }
                        }
                    }
                  }                                         
                    if(!FileName.equals("NONE")){
                        File file = new File("RData.txt");
                        String PreviousData = "";                        
                        if(file.exists()){
                            BufferedReader br = new BufferedReader(new FileReader(file));
                            // Only the first line is read; the log is kept on a single line so
                            // this read gets the whole of it.
                            PreviousData = br.readLine();
                            br.close();
                        }
                        String MsgReceivedDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(MsgRDate);                        
                        // Each record holds message id, subject, received time and file name
                        // separated by "#@#", and records are separated by "#@@#".
                        String MsgDATA = PreviousData + MsgId + "#@#" + MsgSubject + "#@#" + MsgReceivedDate + "#@#" + FileName + "#@@#";
                        FileWriter fw = new FileWriter(file.getAbsoluteFile());
                        BufferedWriter bw = new BufferedWriter(fw);
                        bw.write(MsgDATA);
                        bw.close();
                    }
                    System.out.println("Attachment Saved Successfully !");
                } catch (RuntimeException ex) {
                DisplayError(ex.getMessage());
                System.out.println("Exception arise at get Content"); 
                ex.printStackTrace();
            } 
        }
    }
