<html><head><title> Dynamic Instrumentation Management Console </title>
<META HTTP-EQUIV="Pragma" CONTENT="no-cache"><META HTTP-EQUIV="Expires" CONTENT="-1"></head><body>
<h1> Dynamic Instrumentation Management Console </h1>
<p>Response for '!Calling url!':</p>
<p style="color : red"><!-- !Error Str! --></p>
<form>
<input type="button" VALUE="Start" onClick= parent.location='?action=start'>
<input type="button" VALUE="Stop" onClick= parent.location='?action=stop'>
<input type="button" VALUE="Status" onClick= parent.location='?action=status'>
<!-- !Detailed Status Button! -->
</form>
<table>
<tr><td><h2> Filter Status: </h2></td><td><h2> <!-- !Filter Status! --> </h2></td></tr>
<tr><td><b> Filter Last Status Change Time: </b></td><td> <!-- !Status Time! --> </td></tr>
<tr><td><b> Process PID: </b></td><td> <!-- !Process PID! --> </td></tr>
<tr><td><b> Filter Version: </b></td><td> <!-- !Filter Version! --> </td></tr>
<tr><td><b> Machine Name: </b></td><td> <!-- !Machine Name! --> </td></tr>
<tr><td><b> Server Info: </b></td><td> <!-- !Server Info! --> </td></tr>
<tr><td><b> Instance Name: </b></td><td> <!-- !Instance Name! --> </td></tr>
<tr><td><b> Instance Id: </b></td><td> <!-- !Instance Id! --> </td></tr>
<tr><td><b> I3 Root: </b></td><td> <!-- !I3 Root! --> </td></tr>
<tr><td><b> Working Directory: </b></td><td> <!-- !Work Dir! --> </td></tr>
<!-- AddOns -->
</table>
<p><!-- !Filter Settings! --></p>
</body></html>
