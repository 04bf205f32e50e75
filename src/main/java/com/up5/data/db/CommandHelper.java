package com.up5.data.db;

import com.j256.ormlite.stmt.QueryBuilder;
import com.up5.Up5Application;
import com.up5.data.PersistenceFacade;
import com.up5.data.RemoteFacade;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.Command;
import com.up5.data.db.entity.UidEntry;
import com.up5.data.remote.CardStub;
import com.up5.data.remote.RemoteFacadeException;
import com.up5.util.LogUtils;
import com.up5.util.ThreadUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class CommandHelper {

    private static final String TAG = LogUtils.makeLogTag(CommandHelper.class.getSimpleName());

    @Bean
    protected PersistenceFacade persistenceFacade;
    @Bean
    protected RemoteFacade remoteFacade;

    /**
     * If there are no commands in a queue then first of all try perform command synchronously. If it fails push command
     * to further asynchronous execution.
     */
    @Background
    public void pushCommand(Command.CommandType type, Card card){
        // With null as the receiver id the command stays unclaimed, so this only checks whether
        // any unclaimed command is queued.
        Command command = popCommand(null);
        // With an empty queue, try the command at once and queue it only if that fails; otherwise
        // queue it behind the others.
        if (command==null){
            if (!processSync(type, card)){
                processAsync(type, card);
            }
        } else {
            // The new command is saved before draining, so this loop handles it together with the
            // older ones.
            processAsync(type, card);
            // process a queue
            String receiverId = UUID.randomUUID().toString();
            // The loop ends only when no unclaimed command is left. Failed commands stay claimed
            // until the loop ends, so each command is tried once, then they are released.
            List<Command> failed = new ArrayList<Command>();
            while(command!=null){
                command = popCommand(receiverId);
                if (command!=null && !processCommand(command)) {
                    failed.add(command);
                }
            }
            for (Command failedCommand : failed) {
                failedCommand.setReceiverId(null);
                persistenceFacade.persistCommand(failedCommand);
            }
        }
    }

    /**
     * Runs one queued command. Success deletes it. Failure, including any exception, raises its
     * process count, so the next pop picks it after commands with fewer attempts; the caller
     * releases it.
     */
    private boolean processCommand(Command command) {
        boolean processed = false;
        try {
            LogUtils.LOGD(TAG, String.format("Processing command '%s'.", command));
            switch (command.getType()){
                case TYPE_DOWNLOAD: {
                    Card card = persistenceFacade.findCardById(command.getCardId());
                    // don't process if card not exist
                    if (card==null){
                        // A missing card counts as done, so the command is deleted instead of
                        // retried.
                        processed = true;
                    } else {
                        processed = processDownload(card);
                    }
                }
                break;
                case TYPE_UPLOAD: {
                    Card card = persistenceFacade.findCardById(command.getCardId());
                    // don't process if card not exist
                    if (card==null){
                        processed = true;
                    } else {
                        processed = processUpload(card);
                    }
                }
                break;
                case TYPE_DELETE: {
                    if (command.isRef()){
                        processed = processDeleteRefCard(command.getCardUid());
                    } else {
                        processed = processDeleteOwnCard(command.getCardUid());
                    }
                }
                break;
                case TYPE_REF: {
                    processed = processRef(command.getCardUid());
                }
                break;
                case TYPE_LINK: {
                    processed = processLink(command.getCardUid());
                }
                break;
                case TYPE_URL: {
                    processed = processUrl(command.getCardUid());
                }
                break;
            }
        } catch (Exception e) {
            LogUtils.LOGD(TAG, "Can't process command.", e);
        } finally {
            if (processed) {
                LogUtils.LOGD(TAG, String.format("Command '%s' is processed successfully.", command));
                persistenceFacade.deleteCommand(command);
            } else {
                LogUtils.LOGD(TAG, String.format("Command '%s' can not be processed. Try again soon.", command));
                // increase process count
                command.setProcessCount(command.getProcessCount()+1);
                persistenceFacade.persistCommand(command);
            }
        }
        return processed;
    }

    private boolean processSync(Command.CommandType type, Card card) {
        boolean processed = false;
        // Connectivity is checked once. Most types do no remote work offline and return false, so
        // the caller queues them.
        boolean connected = RemoteFacade.isInternetConnectionAvailable(Up5Application.getApplication());
        try {
            switch (type){
                case TYPE_DOWNLOAD: {
                    if (connected){
                        processed = processDownload(card);
                    }
                }
                break;
                case TYPE_UPLOAD: {
                    if (connected){
                        processed = processUpload(card);
                    }
                }
                break;
                case TYPE_DELETE:{
                    // delete upload commands for current card
                    List<Command> commands = persistenceFacade.findCommands(Command.CommandType.TYPE_UPLOAD, card.getId(), false);
                    for (Command command : commands) {
                        persistenceFacade.deleteCommand(command);
                    }
                    if (connected){
                        if (card.isRef()){
                            processed = processDeleteRefCard(card.getUid());
                        } else {
                            processed = processDeleteOwnCard(card.getUid());
                        }
                    }
                }
                break;
                case TYPE_REF:{
                    if (connected){
                        processed = processRef(card.getUid());
                    }
                }
                break;
                case TYPE_LINK:{
                    if (connected){
                        processed = processLink(card.getUid());
                    }
                }
                break;
                case TYPE_URL:{
                    // URL commands are tried without the connectivity check.
                    processed = processUrl(card.getUid());
                }
                break;
            }
        } catch (Exception e) {
            handleException(e);
        }
        return processed;
    }

    private void processAsync(Command.CommandType type, Card card) {
        switch (type){
            case TYPE_UPLOAD:
                List<Command> commands = persistenceFacade.findCommands(Command.CommandType.TYPE_UPLOAD, card.getId(), false);
                // we need to push upload command only if it is first upload command. The next upload commands generated in UI will be skipped.
                if (commands.size()==0){
                    saveCommand(new Command(type, card));
                }
                break;
            default:
                saveCommand(new Command(type, card));
                break;
        }
    }

    /**
     * Only saves the command; it is not run here.
     */
    private Command saveCommand(Command command){
        persistenceFacade.persistCommand(command);
        return command;
    }

    /**
     * Returns the unclaimed command with the lowest process count and marks it with receiverId.
     * Returns null when nothing is unclaimed or the query fails. Throws on the UI thread.
     */
    public Command popCommand(String receiverId){
        ThreadUtils.checkAndThrowIfUiThread();
        Command result = null;
        // Each injection gets its own helper, so the class is the lock that lets only one pass
        // read and mark an unclaimed command at a time.
        synchronized (CommandHelper.class) {
            try {
                QueryBuilder<Command, Integer> qb = persistenceFacade.getHelper().getCommandDao().queryBuilder();
                qb.where().isNull("receiverId");
                qb.orderBy("processCount", true);
                List<Command> commands = qb.query();
                if (commands.size()>0){
                    result = commands.get(0);
                    result.setReceiverId(receiverId);
                    // mark the command as taken by the receiver
                    persistenceFacade.persistCommand(result);
                }
            } catch (SQLException e) {
                handleException(e);
            }
        }
        return result;
    }

    public boolean processDownload(Card card) throws RemoteFacadeException {
        String uid = card.getUid();
        // A card without a uid, or a null stub, still counts as done, so the command is dropped
        // rather than retried. Remote exceptions go to the caller, which retries.
        if (uid!=null){
            CardStub stub = remoteFacade.get(uid);
            if (stub != null) {
                RemoteFacade.stubToCard(stub, card);
                persistenceFacade.persistCard(card);
            }
        }
        return true;
    }

    public boolean processUpload(Card card) throws RemoteFacadeException {
        boolean processed = false;
        // only logged user allowed to add own cards
        if (Up5Application.getApplication().isLoggedIn()){
            String cardUid = remoteFacade.createOwnCard(card);
            // A null or empty uid leaves processed false, so the upload stays queued. The same
            // happens when no user is logged in.
            if (cardUid!=null && !"".equals(cardUid)){
                card.setUid(cardUid);
                persistenceFacade.persistCard(card);
                UidEntry uidEntry = new UidEntry(card.getUid());
                // The new uid is recorded locally as well as on the card.
                persistenceFacade.persistUidEntry(uidEntry);
                processed = true;
            }
        } else {
            LogUtils.LOGE(TAG, "Can't createOwnCard card without login, card: " + card);
        }
        return processed;
    }

    public boolean processDeleteOwnCard(String uid) throws RemoteFacadeException {
        // The service deletes only for a logged-in user, so a logged-out delete stays queued until
        // a login, as an upload does. Otherwise it returns true unless the remote call throws.
        if (!Up5Application.getApplication().isLoggedIn()) {
            return false;
        }
        remoteFacade.removeOwnCard(Up5Application.getApplication().getUserUid(), uid);
        return true;
    }

    public boolean processDeleteRefCard(String uid) throws RemoteFacadeException {
        if (!Up5Application.getApplication().isLoggedIn()) {
            return false;
        }
        remoteFacade.removeRefCard(Up5Application.getApplication().getUserUid(), uid);
        return true;
    }

    public boolean processRef(String uid) throws RemoteFacadeException, SQLException {
        // try get card by uid, otherwise create a new one
        Card card = persistenceFacade.findCardByUid(uid);
        if (card == null) {
            card = new Card(Card.CardType.MY_CONTACT);
        }
        boolean loggedIn = Up5Application.getApplication().isLoggedIn();
        // Logged in, one remote call both fetches the card and registers it as a reference. Logged
        // out, the card is only fetched, and the reference is queued as a link command, which
        // stays queued until login.
        if (loggedIn) {
            // by this call we get a card and make it to be ref card in one call
            CardStub stub = remoteFacade.createRefCard(Up5Application.getApplication().getUserUid(), uid);
            RemoteFacade.stubToCard(stub, card);
            persistenceFacade.persistCard(card);
        } else {
            CardStub stub = remoteFacade.get(uid);
            RemoteFacade.stubToCard(stub, card);
            persistenceFacade.persistCard(card);
            // add ref command as async link command
            pushCommand(Command.CommandType.TYPE_LINK, card);
        }
        // The uid is recorded as known, as the other ways of adding a contact do, so a later sync
        // does not store the card a second time.
        if (persistenceFacade.findUidEntry(uid) == null) {
            persistenceFacade.persistUidEntry(new UidEntry(uid));
        }
        return true;
    }

    public boolean processLink(String uid) throws RemoteFacadeException, SQLException {
        boolean processed = false;

        boolean loggedIn = Up5Application.getApplication().isLoggedIn();
        if (loggedIn) {
            // Succeeds only when logged in and the server returns a stub; otherwise the command is
            // retried.
            CardStub stub = remoteFacade.createRefCard(Up5Application.getApplication().getUserUid(), uid);
            if (stub != null){
                processed = true;
            }
        }
        return processed;
    }

    /**
     * The command's card uid field holds the URL here. A null stub counts as done, so the command
     * is dropped.
     */
    public boolean processUrl(String cardUrl) throws RemoteFacadeException, SQLException {
        Card card = new Card(Card.CardType.MY_CONTACT);
        CardStub stub = remoteFacade.getByUrl(cardUrl);
        if (stub != null) {
            // A card already stored under the uid is updated rather than stored again, and the uid
            // is recorded as known, so a later sync does not store it a second time.
            Card stored = persistenceFacade.findCardByUid(stub.getUid());
            if (stored != null) {
                card = stored;
            }
            RemoteFacade.stubToCard(stub, card);
            persistenceFacade.persistCard(card);
            if (persistenceFacade.findUidEntry(card.getUid()) == null) {
                persistenceFacade.persistUidEntry(new UidEntry(card.getUid()));
            }
            // add link command as async link command
            pushCommand(Command.CommandType.TYPE_LINK, card);
        }
        return true;
    }

    private void handleException(Exception e) {
        LogUtils.LOGE(TAG, e.getMessage(), e);
    }

}
