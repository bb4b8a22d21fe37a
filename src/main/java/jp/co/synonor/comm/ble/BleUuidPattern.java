/*
 * Picks the primary and secondary UUIDs for the running phone. It looks up the phone's model and
 * SDK level in three asset lists in a fixed order. When no list matches, it falls back to a choice
 * by SDK level alone. detect is the only way to build an instance, and the two public fields never
 * change after that.
 */
package jp.co.synonor.comm.ble;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.UUID;

import jp.co.synonor.comm.ble.logging.Logger2;

final class BleUuidPattern
{
    /**
     * The encrypted and default pairs share the same secondary UUID; only their primary UUIDs
     * differ.
     */
    private static final UUID ENCRYPTED_PRIMARY_UUID;
    private static final UUID ENCRYPTED_SECONDARY_UUID;
    private static final UUID PLAIN_PRIMARY_UUID;
    private static final UUID PLAIN_SECONDARY_UUID;
    private static final UUID DEFAULT_PRIMARY_UUID;
    private static final UUID DEFAULT_SECONDARY_UUID;

    public final UUID primaryUuid;
    public final UUID secondaryUuid;

    static
    {
        ENCRYPTED_PRIMARY_UUID = UUID.fromString("273e510f-6b90-4779-83b8-b8bf1dadac35");
        ENCRYPTED_SECONDARY_UUID = UUID.fromString("273e5108-6b90-4779-83b8-b8bf1dadac35");
        PLAIN_PRIMARY_UUID = UUID.fromString("273e510e-6b90-4779-83b8-b8bf1dadac35");
        PLAIN_SECONDARY_UUID = UUID.fromString("273e5107-6b90-4779-83b8-b8bf1dadac35");
        DEFAULT_PRIMARY_UUID = UUID.fromString("273e510d-6b90-4779-83b8-b8bf1dadac35");
        DEFAULT_SECONDARY_UUID = UUID.fromString("273e5108-6b90-4779-83b8-b8bf1dadac35");
    }

    // each line of the asset file is "<model>\t<sdk version>"
    private static boolean matchesPatternFile(AssetManager assets, String fileName, String model, int sdkInt){
        // Scans the asset line by line and returns true on the first line whose first
        // tab-separated token equals the model exactly and whose second token parses to the SDK
        // level; any tokens after the second are ignored. For example, the line "ABC\t19" matches
        // model ABC on SDK 19 only. Reaching the end of the asset without a match returns false.
        InputStream inputstream = null;
        try{
            inputstream = assets.open(fileName);
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
            do{
                String line;
                if((line = bufferedreader.readLine()) == null){
                    inputstream.close();
                    return false;
                }
                line = line.trim();
                StringTokenizer stringtokenizer = new StringTokenizer(line, "\t");
                // A blank line trims to no tokens, and a line without a tab has only one, so
                // either aborts the whole lookup with a RuntimeException.
                if(stringtokenizer.countTokens() < 2){
                    throw new RuntimeException((new StringBuilder()).append("invalid pattern format in ").append(fileName).append(" : content=").append(line).toString());
                }
                String modelToken = stringtokenizer.nextToken();
                try{
                    int sdk = Integer.parseInt(stringtokenizer.nextToken());
                    if(model.equals(modelToken) && sdkInt == sdk)
                        break;
                }catch(NumberFormatException e){
                    throw new RuntimeException((new StringBuilder()).append("invalid pattern format in ").append(fileName).append(" : content=").append(line).toString());
                }
            }while(true);
            inputstream.close();
            return true;
        }catch(Throwable throwable){
            // Rethrows every throwable unchanged, including the format errors above and the
            // IOException from opening a missing asset, so the method needs no checked throws
            // clause.
            throw sneakyThrow(throwable);
        }finally{
            if(inputstream != null){
                try{
                    inputstream.close();
                }catch(IOException ignored){ }
            }
        }
    }

    // rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable>RuntimeException sneakyThrow(Throwable throwable) throws T{
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T)throwable;
    }

    /**
     * Tries encr_bl.csv, then non_encr_bl.csv, then default_encr_bl.csv, and the first list
     * holding the phone's model and SDK pair decides the UUIDs. An IOException from opening either
     * of the first two lists leaves this method, while one from the third is swallowed so that the
     * SDK fallback applies.
     */
    public static BleUuidPattern detect(Context context){
        String model = Build.MODEL;
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        AssetManager assetmanager = context.getAssets();
        if(matchesPatternFile(assetmanager, "encr_bl.csv", model, sdkInt)){
            Logger2.debug("pattern:A");
            return new BleUuidPattern(ENCRYPTED_PRIMARY_UUID, ENCRYPTED_SECONDARY_UUID);
        }
        if(matchesPatternFile(assetmanager, "non_encr_bl.csv", model, sdkInt)){
            Logger2.debug("pattern:B");
            return new BleUuidPattern(PLAIN_PRIMARY_UUID, PLAIN_SECONDARY_UUID);
        }
        try{
            // makes the IOException handler legal; the helper rethrows checked exceptions undeclared
            if(false){
                throw (IOException)null;
            }
            if(matchesPatternFile(assetmanager, "default_encr_bl.csv", model, sdkInt)){
                Logger2.debug("pattern:C");
                return new BleUuidPattern(DEFAULT_PRIMARY_UUID, DEFAULT_SECONDARY_UUID);
            }
        }catch(IOException ioexception) { }
        // No list matched, so the SDK level alone decides, as the constructor below shows.
        return new BleUuidPattern(android.os.Build.VERSION.SDK_INT);
    }

    private BleUuidPattern(UUID primary, UUID secondary){
        primaryUuid = primary;
        secondaryUuid = secondary;
    }

    /**
     * Levels above 20 get the plain pair and the rest get the default pair. SDK 21 logs pattern B
     * and SDK 19 logs pattern C, the same labels detect logs for list matches.
     */
    private BleUuidPattern(int sdkInt){
        if(sdkInt > 20){
            Logger2.debug("pattern:B");
            primaryUuid = PLAIN_PRIMARY_UUID;
            secondaryUuid = PLAIN_SECONDARY_UUID;
            return;
        } else {
            Logger2.debug("pattern:C");
            primaryUuid = DEFAULT_PRIMARY_UUID;
            secondaryUuid = DEFAULT_SECONDARY_UUID;
            return;
        }
    }
}
