/*
 * Sends the locally logged document and folder actions to the server. ProcessLog runs on a single
 * worker thread: ProcessSqlite reads DocIn's process log and groups its entries by action code
 * into batches, then ProcessSync sends them through DocInSync in a fixed order, and Process
 * deletes a batch's log entries only when the server returns code 0. Folder creation goes first
 * because the ids it returns replace the old ids in later rename and move batches. Both steps hold
 * one static lock, and the caller's callback is posted on the Handler's thread when the run ends.
 */
package com.pelvetor.library;

import android.os.Handler;

import com.welrirel.library.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//BACKGROUND PROCESS CLASS
public class DocInProcess {

  /**
   * One thread per instance, so tasks submitted to the same instance run one after another in
   * submission order.
   */
  private final ExecutorService executorService = Executors.newSingleThreadExecutor();	
  private final Handler handler = new Handler();
  /**
   * Static, so it is shared by every instance; a run that finds it held waits for the running
   * send to end, then reads the log anew and runs as usual.
   */
  private static final Object LockProcessLog=new Object();
    
  /**
   * Batch accumulators rebuilt on every run; each holds comma-joined invoice ids, a value and the
   * log ids to delete once the batch succeeds.
   */
  private DocIn.ProcessCategories delFileProcess=new DocIn.ProcessCategories();
  private DocIn.ProcessCategories delTagProcess=new DocIn.ProcessCategories();
  private DocIn.ProcessCategories starFileProcess=new DocIn.ProcessCategories();
  private DocIn.ProcessCategories sortProcess=new DocIn.ProcessCategories();
  private DocIn.ProcessCategories sortDocProcess=new DocIn.ProcessCategories();
  
  /**
   * Move destinations in the order first seen; each one is a key into moveMap and sets the order
   * in which moves are sent.
   */
  private final List<String> ListParentID = new ArrayList<String>();
  private final Map<String, DocIn.ProcessCategories> moveMap = new HashMap<String, DocIn.ProcessCategories>();
  /**
   * Renames and folder creations stay one entry per batch, because each carries its own name
   * value.
   */
  private final List<DocIn.ProcessCategories> ListRename = new ArrayList<DocIn.ProcessCategories>();
  private final List<DocIn.ProcessCategories> ListCreateFolder = new ArrayList<DocIn.ProcessCategories>();
    
	
    public interface BackgroundProcessCallback {
    	public void BackgroundProcess();
    }
   
    /**
     * Sends the read status on the calling thread, then runs a log pass on a throwaway instance;
     * shutdown lets that queued pass finish but accepts no further tasks.
     */
    public static void ReadStat(final Integer invoiceid) {
        DocInSync.ReadStat(DocIn.CurAccount.UserName, DocIn.CurAccount.Password, invoiceid);
        DocInProcess mExecutor= new DocInProcess();
    	L.l("----Process ReadStat ReadStat ReadStat ReadStat ! ");
        mExecutor.ProcessLog(new BackgroundProcessCallback() {
        	public void BackgroundProcess() {
            	L.l("----Process Completed! ");
        	}
        });
        mExecutor.executorService.shutdown();
    }
    
    /**
     * Queues only the read status on this instance's thread; failures are printed and no callback
     * is made.
     */
    public void ProcessReadStat(final Integer invoiceid) {
        executorService.submit(new Runnable() {
            public void run() {
                try {
                    DocInSync.ReadStat(DocIn.CurAccount.UserName, DocIn.CurAccount.Password, invoiceid);						
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

	// READ AND SYNC THE PROCESS LOG IN THE BACKGROUND
    public void ProcessLog(final BackgroundProcessCallback callback) {
        executorService.submit(new Runnable() {
            public void run() {
                try {
                	// Reading and sending happen under one hold, so a run that waits here reads
                	// the log only after the earlier send has deleted what it finished.
                	synchronized(LockProcessLog)
                	{
                		ProcessSqlite();		  //GET PROCESS LOG FROM SQLITE
                		ProcessSync();		  //PROCESS LOG
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                	// A run that fails still ends with its callback; what it did not send stays in the log.
                	handler.post(new Runnable() {
                	public void run() {
                	    	callback.BackgroundProcess();
                	}
                	});
                }
            }
        });    	
    }

    /**
     * Clears every accumulator before reading, so entries already sent and deleted are not sent
     * again.
     */
    private void ProcessSqlite() {	  
    	delFileProcess=new DocIn.ProcessCategories();
    	delTagProcess=new DocIn.ProcessCategories();
    	starFileProcess=new DocIn.ProcessCategories();
    	sortProcess=new DocIn.ProcessCategories();
    	sortDocProcess=new DocIn.ProcessCategories();
    		
    	ListParentID.clear();
    	ListRename.clear();
    	ListCreateFolder.clear();
    	moveMap.clear();
    		
    	DocIn.getProcessLog();
    	L.l("----$$$$$$$$-ProcessSqlite size: "+DocIn.LIST_PROCESS_LOG.size());
    	
		for(int i=0;i<DocIn.LIST_PROCESS_LOG.size();i++){
			DocIn.ProcessLog pLog=DocIn.LIST_PROCESS_LOG.get(i);
			switch(pLog.mAction)
			{
			// File and tag deletions go into separate batches; tag deletions send a null value,
			// file deletions send "file". Two file entries with invoice ids 7 and 9 and log ids 21
			// and 22 append "7," and "9," and "21," and "22,".
			case 0:
				if(pLog.Target.equalsIgnoreCase("file"))
				{
			    delFileProcess.INVOICEID_LIST=delFileProcess.INVOICEID_LIST+pLog.InvoiceID.toString()+",";
			    delFileProcess.VALUE="file";
			    delFileProcess.PROCESS_ID_LIST=delFileProcess.PROCESS_ID_LIST+pLog.ID.toString()+",";
			    delFileProcess.action=0;
				}
			    if(pLog.Target.equalsIgnoreCase("tag"))
			    {
				    delTagProcess.INVOICEID_LIST=delTagProcess.INVOICEID_LIST+pLog.InvoiceID.toString()+",";
				    delTagProcess.VALUE=null;
				    delTagProcess.PROCESS_ID_LIST=delTagProcess.PROCESS_ID_LIST+pLog.ID.toString()+",";
				    delTagProcess.action=0;
			    }
			break;
			case 1:
				if(pLog.Target.equalsIgnoreCase("tag"))
				{	  
					L.l("-----------********--------DocIn.Action.rename-");
					DocIn.ProcessCategories rename=new DocIn.ProcessCategories();
					rename.INVOICEID_LIST=pLog.InvoiceID.toString();
					rename.VALUE=pLog.Value;
					rename.PROCESS_ID_LIST=pLog.ID.toString();
					rename.action=1;
					ListRename.add(rename);
				}
			break;
			case 2:
				if(pLog.Target.equalsIgnoreCase("tag"))
				{
					L.l("-----------********--------DocIn.Action.createfolder-");
					DocIn.ProcessCategories creatFolder=new DocIn.ProcessCategories();
					creatFolder.INVOICEID_LIST=pLog.InvoiceID.toString();
					creatFolder.VALUE=pLog.Value;
					creatFolder.PROCESS_ID_LIST=pLog.ID.toString();
					creatFolder.action=2;
					ListCreateFolder.add(creatFolder);
				}
			break;
			// The target and value are overwritten rather than appended, so only the last sort
			// entry's target and value are sent, while every sort entry's log id is added and
			// deleted on success.
			case 3:
				if(pLog.Target.equalsIgnoreCase("tag"))
				{  
					L.l("-----------********--------DocIn.Action.sort-");
					sortProcess.INVOICEID_LIST=pLog.InvoiceID.toString();
					sortProcess.VALUE=pLog.Value;
					sortProcess.PROCESS_ID_LIST=sortProcess.PROCESS_ID_LIST+pLog.ID.toString()+",";
					sortProcess.action=3;
				}
			break;
			// Moves are grouped by destination: entries moving files 7 and 9 into folder 12 share
			// one batch with ids "7,9," and value "12", and "12" is added to ListParentID once.
			case 4:
			    if(pLog.Target.equalsIgnoreCase("file"))
			    {
			    	DocIn.ProcessCategories move= new DocIn.ProcessCategories();
					if(moveMap.containsKey(pLog.Value))
						move=moveMap.get(pLog.Value);
					else
						ListParentID.add(pLog.Value);

				    move.INVOICEID_LIST=move.INVOICEID_LIST+pLog.InvoiceID.toString()+",";
				    move.VALUE=pLog.Value;
				    move.PROCESS_ID_LIST=move.PROCESS_ID_LIST+pLog.ID.toString()+",";
				    move.action=4;
				    moveMap.put(pLog.Value, move); 
			    }
			break;
			// Values are appended in step with the invoice ids, so the n-th value belongs to the
			// n-th id.
			case 5:
			    if(pLog.Target.equalsIgnoreCase("file"))
			    {
		            starFileProcess.INVOICEID_LIST=starFileProcess.INVOICEID_LIST+pLog.InvoiceID.toString()+",";
		            starFileProcess.VALUE=starFileProcess.VALUE+pLog.Value+",";
		            starFileProcess.PROCESS_ID_LIST=starFileProcess.PROCESS_ID_LIST+pLog.ID.toString()+",";
		            starFileProcess.action=5;
			    }
			break;
			case 6:
				if(pLog.Target.equalsIgnoreCase("file"))
				{  
					L.l("-----------********--------DocIn.Action.docsort");
					// Same parallel lists as stars: each file id is paired with its position
					// value.
					sortDocProcess.INVOICEID_LIST+=pLog.InvoiceID+",";
					sortDocProcess.VALUE+=pLog.Value+",";
					sortDocProcess.PROCESS_ID_LIST=sortDocProcess.PROCESS_ID_LIST+pLog.ID.toString()+",";
					L.l("----$$$$$$$$-delet 11111111-------sortDocProcess.PROCESS_ID_LIST: "+sortDocProcess.PROCESS_ID_LIST);
					sortDocProcess.action=6;
				}
			break;
			default: break;
			}
		}
  }

  private void ProcessSync() {
	  	
	  // A folder batch holds a single id with no comma, so parseInt reads it directly.
	  Integer old_invoiceid=0;
	  DocIn.Result result;

	  //CREATE FOLDERS
  	  for(int i=0;i<ListCreateFolder.size();i++)
  	  {
  		  DocIn.ProcessCategories tCategories=ListCreateFolder.get(i);
  		  old_invoiceid=Integer.parseInt(tCategories.INVOICEID_LIST);
 	      result= Process(tCategories);	        	
  	      L.l("old_invoiceid="+old_invoiceid+" tCategories.VALUE="+tCategories.VALUE+" result.Invoiceid="+result.Invoiceid);
 	      if(result.Retcode==0)
 	      {
 	    	// On success the returned id takes the place of the old one in rename batches and move
 	    	// destinations that named the new folder.
 	    	DocIn.Process_InsertTag_CallBack(old_invoiceid, tCategories.VALUE, result.Invoiceid, result.Orderid);
 	    	
 	    	//REPLACE PARENT & TARGET
 	    	sortProcess.INVOICEID_LIST=sortProcess.INVOICEID_LIST.replace(old_invoiceid.toString()+",", result.Invoiceid.toString()+",");
 	    	for(int j=0;j<ListRename.size();j++) {
 	    		if(ListRename.get(j).INVOICEID_LIST.equals(old_invoiceid.toString())==true)
 	    		ListRename.get(j).INVOICEID_LIST=result.Invoiceid.toString();
 	    	}
 	    	// The destination is re-keyed in moveMap and replaced in place in ListParentID, so its
 	    	// position in the send order is kept.
 	    	for(int j=0;j<ListParentID.size();j++) {
 	    		if(ListParentID.get(j).equals(old_invoiceid.toString())==true)
 	    		{
 	    			DocIn.ProcessCategories tMove=moveMap.get(old_invoiceid.toString());
 	    			tMove.VALUE=result.Invoiceid.toString();
 	    			moveMap.remove(old_invoiceid.toString());
 	    			moveMap.put(result.Invoiceid.toString(), tMove);
 	    			ListParentID.set(j, result.Invoiceid.toString());
 	    		}
 	    	}
 	      }
  	  }
  		
  	  // Any batch that collected no entries is skipped inside Process.
  	  Process(delFileProcess);
  	  Process(delTagProcess);
  	  Process(starFileProcess);
  	  Process(sortProcess);
  	  Process(sortDocProcess);

  	  for(int i=0;i<ListParentID.size();i++)  //MOVE FILE
  	  {
  		  DocIn.ProcessCategories tCategories=moveMap.get(ListParentID.get(i));
  		  Process(tCategories);
  	  }	
  	  for(int i=0;i<ListRename.size();i++)  //RENAME
  	  {
  		  DocIn.ProcessCategories tCategories=ListRename.get(i);
  		  Process(tCategories);
  	  }
  }
  
  // SYNC ONE CATEGORY OF LOGGED ACTIONS, DELETE ITS LOG ENTRIES ON SUCCESS
  private DocIn.Result Process(DocIn.ProcessCategories t) {
	  DocIn.Result result = new DocIn.Result(); 
	  if (t.INVOICEID_LIST.length() > 0) {
	     if (t.INVOICEID_LIST.endsWith(",")==true)
	    	 t.INVOICEID_LIST = t.INVOICEID_LIST.substring(0, t.INVOICEID_LIST.length() - 1);
	     if (t.PROCESS_ID_LIST.endsWith(",")==true)
	    	 t.PROCESS_ID_LIST = t.PROCESS_ID_LIST.substring(0, t.PROCESS_ID_LIST.length() - 1);
	     if (t.VALUE !=null && t.VALUE.endsWith(",")==true)
	    	 t.VALUE = t.VALUE.substring(0, t.VALUE.length() - 1);
	     switch (t.action) {
	      	case 3:
	        	result = DocInSync.Sync_Sort(t.INVOICEID_LIST, t.VALUE);
	        	break;
	      	case 5:
	        	result = DocInSync.Sync_Star(t.INVOICEID_LIST, t.VALUE);
	        	break;
	      	case 4:
	        	result = DocInSync.Sync_Move(t.INVOICEID_LIST, t.VALUE);
	        	break;
	      	case 1:
	        	result = DocInSync.Sync_ReName(t.INVOICEID_LIST, t.VALUE);
	        	
		        Integer fixInteger=1;
		        // Code 5 makes the call retry with a growing numeric suffix, so "Docs" becomes
		        // "Docs1", then "Docs2", until another code comes back.
		        while(result.Retcode==5)   //exist file
		        {
			      result = DocInSync.Sync_ReName(t.INVOICEID_LIST, t.VALUE+fixInteger);
			      	fixInteger++;
		        }
		        break;
	      	case 0:
	        	result = DocInSync.Sync_Delete(t.INVOICEID_LIST, t.VALUE);
	        	break;
	      	case 2:
	        	result = DocInSync.Sync_CreatFolder(t.INVOICEID_LIST, t.VALUE);
	        	
	        	Integer fix=1;
		        while(result.Retcode==5)  //exist folder
		        {
			      result = DocInSync.Sync_CreatFolder(t.INVOICEID_LIST, t.VALUE+fix);
			      	fix++;
		        } 
		        break;
	      	case 6:
	      		L.l("----$$$$$$$$---Action.docsort"+" LIST:"+t.INVOICEID_LIST+" "+" VALUE: "+t.VALUE);
	      		result=DocInSync.Sync_SortDocs(t.INVOICEID_LIST,t.VALUE);
	      		break;
	      default: break;
	     }

	     // Other codes leave the log entries in place, so the next run sends them again.
	     if(result.Retcode==0) DocIn.deleteProcessLog(t.PROCESS_ID_LIST);
	     L.l("----$$$$$$$$--------result.Retcode "+result.Retcode);
	  }
	  return result;
	  }
	}
