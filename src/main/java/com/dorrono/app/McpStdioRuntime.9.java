package com.dorrono.app;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

final class McpStdioRuntime {
    private final MiraiDatabase database;

    private static String tarString(byte[] b,int o,int n){ int e=o; while(e<o+n&&b[e]!=0)e++; return new String(b,o,e-o,UTF_8).trim(); }
    private static long tarOctal(byte[] b,int o,int n){ String s=tarString(b,o,n).replace("\0","").trim(); return s.isEmpty()?0:Long.parseLong(s,8); }
    private static byte[] readBytes(InputStream in,long count) throws Exception { ByteArrayOutputStream out=new ByteArrayOutputStream(); copyExactly(in,out,count); return out.toByteArray(); }
    private static void copyExactly(InputStream in,OutputStream out,long count) throws Exception { byte[] b=new byte[65536]; long left=count; while(left>0){ int n=in.read(b,0,(int)Math.min(b.length,left)); if(n<0)throw new IllegalStateException("压缩包数据不完整"); out.write(b,0,n); left-=n; } }
    private static void skipExactly(InputStream in,long count) throws Exception { long left=count; while(left>0){ long n=in.skip(left); if(n>0){left-=n;continue;} if(in.read()<0)throw new IllegalStateException("压缩包数据不完整"); left--; } }

private final class TerminalSession {
    final String id; final String title; volatile String cwd; final String source; final long createdAt; volatile long lastActiveAt;
    volatile Process process; volatile long pid; final StringBuilder output = new StringBuilder(); volatile int exitCode = 0; volatile boolean interrupted = false;
    volatile boolean commandRunning = false; volatile String command = ""; volatile String activeMarker = ""; long outputDropped = 0;
    TerminalSession(String id, String title, String cwd, String source) throws Exception { this.id=id; this.title=title; this.cwd=cwd; this.source=source==null||source.trim().isEmpty()?"user":source.trim(); this.createdAt=System.currentTimeMillis(); this.lastActiveAt=this.createdAt; startShell(); persistSession("running",0); }
    private synchronized void startShell() throws Exception { process = startProotProcess(Arrays.asList(terminalShellPath()), cwd, Collections.<String,String>emptyMap(), false); pid=McpStdioRuntime.processId(process); Process p=process; appendTerminalStream(p.getInputStream(), false, p); appendTerminalStream(p.getErrorStream(), true, p); }
    // The command is followed by marker lines that report its exit code and the shell's working directory.
    synchronized void execute(String value) throws Exception { if (commandRunning) throw new IllegalStateException("当前会话仍有命令在运行，请先中断"); command=value==null?"":value.trim(); if (command.isEmpty()) throw new IllegalArgumentException("请输入命令"); if (command.length()>8000||command.indexOf('\u0000')>=0) throw new IllegalArgumentException("命令过长或包含无效字符"); if (process==null||!process.isAlive()) startShell(); interrupted=false; commandRunning=true; exitCode=-1; activeMarker="__MIRAI_TERMINAL_"+UUID.randomUUID().toString().replace("-","")+"__"; append("$ "+command+"\n"); String script=command+"\n__mirai_exit=$?\nprintf '"+activeMarker+"EXIT:%s\\n' \"$__mirai_exit\"\nprintf '"+activeMarker+"PWD:%s\\n' \"$PWD\"\n"; process.getOutputStream().write(script.getBytes(UTF_8)); process.getOutputStream().flush(); audit(id,source,command,cwd,"command","started",0); persistSession("running",0); }
    synchronized void write(String value) throws Exception { if (!commandRunning||process==null||!process.isAlive()) throw new IllegalStateException("当前会话没有运行中的命令"); process.getOutputStream().write(value.getBytes(UTF_8)); process.getOutputStream().flush(); lastActiveAt=System.currentTimeMillis(); }
    synchronized void interrupt(){ if(!commandRunning)return; interrupted=true; commandRunning=false; exitCode=-1; Process p=process; process=null; McpStdioRuntime.terminateProcessTree(p); append("\n[interrupted]\n"); audit(id,source,command,cwd,"interrupt","interrupted",-1); persistSession("running",-1); }
    synchronized JSONObject snapshot(int cursor) throws Exception { String text; synchronized(output){ text=output.toString(); } long droppedSnapshot; synchronized(output){ droppedSnapshot=outputDropped; } long requested=Math.max(0, cursor); boolean cursorInvalidated=requested < droppedSnapshot; int start=cursorInvalidated?0:(int)Math.min(requested-droppedSnapshot, text.length()); int end=Math.min(text.length(), start+32768); String chunk=text.substring(start,end); return new JSONObject().put("id",id).put("title",title).put("cwd",cwd).put("command",command).put("running",commandRunning).put("shellAlive",process!=null&&process.isAlive()).put("exitCode",exitCode).put("interrupted",interrupted).put("pid",pid).put("source",source).put("createdAt",createdAt).put("lastActiveAt",lastActiveAt).put("outputChars",text.length()).put("cursor",droppedSnapshot+end).put("chunk",chunk).put("hasMore",end<text.length()).put("outputTruncated",outputDropped>0).put("droppedOutputChars",outputDropped).put("cursorInvalidated",cursorInvalidated); }
    int outputLength(){ synchronized(output){return output.length();} }
    private void appendTerminalStream(InputStream stream, boolean error, Process source) { Thread t=new Thread(() -> { try (BufferedReader reader=new BufferedReader(new InputStreamReader(stream, UTF_8))) { for(String line; (line=reader.readLine())!=null; ) { String mk=activeMarker; if(!mk.isEmpty()&&line.startsWith(mk+"EXIT:")) { try { exitCode=Integer.parseInt(line.substring((mk+"EXIT:").length()).trim()); } catch(Exception ignored) { exitCode=-1; } continue; } if(!mk.isEmpty()&&line.startsWith(mk+"PWD:")) { String next=line.substring((mk+"PWD:").length()).trim(); if(next.startsWith("/workspace")) cwd=next; commandRunning=false; activeMarker=""; append("[exit "+exitCode+"]\n"); auditFinish(exitCode); continue; } append((error?"[stderr] ":"")+line+"\n"); } } catch(Exception exception) { if(source.isAlive()) append("[terminal stream error] "+exception.getMessage()+"\n"); } finally { if(!error&&process==source&&!source.isAlive()) { if(commandRunning) { try { exitCode=source.exitValue(); } catch(IllegalThreadStateException ignored) { exitCode=-1; } if(exitCode==0) exitCode=-1; } commandRunning=false; activeMarker=""; if(!interrupted) append("[shell exited]\n"); persistSession("exited",exitCode); if(!interrupted) database.terminalAuditFinish(id,exitCode); } } },"mirai-terminal-output"); t.setDaemon(true); t.start(); }
    private void auditFinish(int code){ lastActiveAt=System.currentTimeMillis(); persistSession("running",code); database.terminalAuditFinish(id,code); }
    private void persistSession(String state,int code){ lastActiveAt=System.currentTimeMillis(); try{ database.terminalSaveSession(id,title,cwd,source,pid,createdAt,lastActiveAt,state,code); }catch(Exception ignored){} }
    void append(String text){ synchronized(output) { output.append(text); int limit=262_144,retain=131_072; if(output.length()>limit) { int drop=output.length()-retain; output.delete(0,drop); outputDropped+=drop; } } }
    void close(){ commandRunning=false; Process p=process; process=null; McpStdioRuntime.terminateProcessTree(p); }
}
private static final class StreamCollector {
    private final StringBuilder text=new StringBuilder(); private final Thread thread;
    StreamCollector(InputStream stream){ this(stream,false); }
    StreamCollector(InputStream stream,boolean raw){ thread=new Thread(()->{ try(BufferedReader reader=new BufferedReader(new InputStreamReader(stream,UTF_8))){ if(raw){ char[] buffer=new char[4096]; int count; while ((count=reader.read(buffer))!=-1){ synchronized(text){ int available=Math.min(count,131072-text.length()); if(available>0) text.append(buffer,0,available); } } } else{ for(String line; (line=reader.readLine())!=null; ){ synchronized(text){ if(text.length()<131_072) text.append(line).append('\n'); } } } } catch(Exception ignored){} },"mirai-mcp-output"); thread.setDaemon(true); thread.start(); }
    void join(){ try { thread.join(1500); } catch(InterruptedException ex){ Thread.currentThread().interrupt(); } }
    String text(){ synchronized(text){ return text.toString(); } }
}
private static final class StdioSession {
    final Process process; final BufferedWriter writer; final BlockingQueue<String> responses=new LinkedBlockingQueue<>();
    final StreamCollector errors; final Thread stdoutReader; volatile Exception stdoutFailure;
    StdioSession(Process process){ this.process=process; writer=new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), UTF_8)); errors=new StreamCollector(process.getErrorStream()); stdoutReader=new Thread(()->readStdout(process.getInputStream()),"mirai-mcp-stdio"); stdoutReader.setDaemon(true); stdoutReader.start(); }
    boolean alive(){ return process.isAlive(); }
    synchronized String request(String json) throws Exception { Object target=new JSONObject(json).opt("id"); send(json); long deadline=System.currentTimeMillis()+120000; while(System.currentTimeMillis()<deadline){ long wait=Math.max(1,deadline-System.currentTimeMillis()); String response=responses.poll(Math.min(wait,500),TimeUnit.MILLISECONDS); if(response!=null){ JSONObject object=new JSONObject(response); if(target==null||idsEqual(target,object.opt("id"))) return response; } if(!process.isAlive()&&responses.isEmpty()) throw new IllegalStateException("stdio MCP 已退出："+McpStdioRuntime.tail(errors.text()+"\n"+(stdoutFailure==null?"":stdoutFailure.getMessage()),1200)); } throw new IllegalStateException("stdio MCP 响应超时："+McpStdioRuntime.tail(errors.text(),1200)); }
    synchronized void send(String json) throws Exception { if(!process.isAlive())throw new IllegalStateException("stdio MCP 进程未运行："+McpStdioRuntime.tail(errors.text(),1200)); writer.write(json); writer.write("\n"); writer.flush(); }
    // Accepts both newline-delimited JSON and Content-Length framed messages.
    private void readStdout(InputStream input){ try(BufferedInputStream stream=new BufferedInputStream(input)){ for(;;){ String line=readProtocolLine(stream); if(line==null)break; String trimmed=line.trim(); if(trimmed.isEmpty())continue; if(trimmed.toLowerCase().startsWith("content-length:")){ int length=Integer.parseInt(trimmed.substring(trimmed.indexOf(':')+1).trim()); do{line=readProtocolLine(stream);}while(line!=null&&!line.isEmpty()); byte[] body=new byte[length]; int read=0; while(read<length){ int value=stream.read(body,read,length-read); if(value<0)throw new IllegalStateException("stdio MCP 响应数据不完整"); read+=value; } offerJson(new String(body,UTF_8)); } else offerJson(trimmed); } } catch(Exception ex){ stdoutFailure=ex; } }
    private void offerJson(String json){ try{ new JSONObject(json); responses.offer(json); } catch(Exception ignored){} }
    private static String readProtocolLine(InputStream input)throws Exception{ ByteArrayOutputStream bytes=new ByteArrayOutputStream(); int value; while((value=input.read())>=0){ if(value=='\n')break; if(value!='\r')bytes.write(value); if(bytes.size()>131072)throw new IllegalStateException("stdio MCP 单行响应过大"); } if(value<0&&bytes.size()==0)return null; return bytes.toString(UTF_8.name()); }
    private static boolean idsEqual(Object left, Object right) { if(left==null||left==JSONObject.NULL) return right==null||right==JSONObject.NULL; if(right==null||right==JSONObject.NULL) return false; return String.valueOf(left).equals(String.valueOf(right)); }
    void close(){try{writer.close();}catch(Exception ignored){} process.destroy(); try{if(!process.waitFor(800,TimeUnit.MILLISECONDS)) process.destroyForcibly();}catch(Exception ignored){}}
}
private static final class CommandResult { final int exitCode; final String output; CommandResult(int exitCode,String output){this.exitCode=exitCode;this.output=output;} }
private static final class TaskCancelledException extends Exception {}
private static final class MissingResourceException extends Exception { MissingResourceException(String message){super(message);} }
private static final class ApkRecord {
    final String name; final String version; final String origin; final String depends; final long size;
    ApkRecord(String name,String version,String origin,String depends,long size){this.name=name;this.version=version;this.origin=origin;this.depends=depends;this.size=size;}
}
}
