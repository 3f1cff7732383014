/*
 * Runs a shell command as root on the "X11" profile by writing it into a temporary script in the
 * app cache, running that script through the detected root shell, and parsing the framed base64
 * output back into bytes. The script redirects the command's combined stdout and stderr to a file.
 * If that file is larger than the cap, the script empties it and sets exit code 125; otherwise it
 * prints the file as base64 between TZ_SMB markers, followed by the exit code. run and
 * runRootWithInput decode the bytes as trimmed UTF-8 text under a 262144-byte cap, while
 * readRootBytes returns raw bytes under a caller-chosen cap. Code 126 means the profile,
 * activation or root shell is unavailable.
 */
package info.syvolix.g2modifier;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class X11SmbShell {
    private final Context context;
    X11SmbShell(Context context){this.context=context.getApplicationContext();}
    Result run(String command){return text(execute(command,null,256*1024));}
    Result runRootWithInput(String command,byte[] input){return text(execute(command,input,256*1024));}
    BinaryResult readRootBytes(String command,int maxBytes){return execute(command,null,maxBytes);}
    /**
     * A null output is replaced by a fixed message, and decoded bytes are overwritten with zeros
     * once turned into text.
     */
    private Result text(BinaryResult result){
        if(result.output == null)return new Result(result.exitCode,"X11 SMB operation unavailable");
        String output = new String(result.output,StandardCharsets.UTF_8).trim();
        java.util.Arrays.fill(result.output,(byte)0);
        return new Result(result.exitCode,output);
    }
    private BinaryResult execute(String command,byte[] input,int maxBytes){
        // Unless the profile is "X11" and the activated preference is set, this returns 126 before
        // any file is created.
        if(!"X11".equals(RemotePanelActions.profile()) ||
            !context.getSharedPreferences("home-control",Context.MODE_PRIVATE).getBoolean("activated",false))return new BinaryResult(126,null);
        File script = null;
        File inFile = null;
        File outFile = null;
        try {
            File base = context.getCacheDir();
            // The .out and .in names are derived from this unique script name, so concurrent calls
            // do not share files and the finally block can find all three.
            script = File.createTempFile("x11-smb-",".sh",base);
            outFile = new File(script.getAbsolutePath() + ".out");
            if(input != null){
                inFile = new File(script.getAbsolutePath() + ".in");
                write(inFile,input);
            }
            StringBuilder body = new StringBuilder();
            // Wrapping the command in a subshell makes the later redirections apply to the whole
            // command, even when it spans several lines or statements.
            body.append("#!/system/bin/sh\n(\n").append(command).append("\n)");
            if(inFile != null)body.append(" < ").append(inFile.getAbsolutePath());
            body.append(" > ").append(outFile.getAbsolutePath()).append(" 2>&1\n");
            body.append("result=$?\n");
            // Oversized output is truncated to nothing and the code forced to 125, so it is never
            // base64-encoded or returned.
            body.append("if [ \"$(wc -c < ").append(outFile.getAbsolutePath()).append(")\" -gt ").append(maxBytes).append(" ]; then : > ").append(outFile.getAbsolutePath()).append("; result=125; fi\n");
            body.append("printf 'TZ_SMB_BEGIN\\n'\nbase64 ").append(outFile.getAbsolutePath()).append("\nprintf '\\nTZ_SMB_END:%s\\n' \"$result\"\n");
            write(script,body.toString().getBytes(StandardCharsets.UTF_8));
            String shell = X11RootShell.detect(context);
            if(shell == null)return new BinaryResult(126,null);
            LocalAdbShell.Result raw = X11RootShell.run(context,shell,"sh " + script.getAbsolutePath());
            // A failure of the root shell itself passes through with its own code and no bytes.
            if(!raw.ok())return new BinaryResult(raw.code,null);
            X11SmbFrame frame = X11SmbFrame.parse(raw.output,maxBytes);
            // On a nonzero script code, any decoded bytes are zeroed before they are discarded.
            if(frame.code != 0){java.util.Arrays.fill(frame.bytes,(byte)0);return new BinaryResult(frame.code,null);}
            return new BinaryResult(0,frame.bytes);
        } catch(Exception error){
            return new BinaryResult(125,null);
        } finally {
            // Runs on every return path, including the early 126 returns, so no script or data
            // file is left in the cache.
            for(File file:new File[]{script,inFile,outFile})if(file != null)file.delete();
        }
    }
    private static void write(File file,byte[] data) throws IOException {
        // The sync forces the data to disk before the root shell reads the file.
        try(FileOutputStream out=new FileOutputStream(file)){out.write(data);out.getFD().sync();}
        // Read and write access is first cleared for everyone and then granted to the owner alone.
        file.setReadable(false,false);file.setWritable(false,false);file.setReadable(true,true);file.setWritable(true,true);
    }
    static final class Result {
        final int exitCode;
        final String output;
        Result(int exitCode,String output){this.exitCode=exitCode;this.output=output;}
        boolean ok(){return exitCode==0;}
    }
    static final class BinaryResult {
        final int exitCode;
        final byte[] output;
        BinaryResult(int exitCode,byte[] output){this.exitCode=exitCode;this.output=output;}
        /**
         * Unlike Result.ok, this also requires bytes to be present.
         */
        boolean ok(){return exitCode==0&&output!=null;}
    }
}
