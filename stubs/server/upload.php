<?php
// Stand-in for the upload server that the applet posts to, run by PHP's built-in server:
//   php -d enable_post_data_reading=0 -S 127.0.0.1:8000 -t stubs/server
// It parses the multipart POST itself, stores every userfile[] file under uploads/ beside this
// script (the path as sent, below that folder) and answers a page that lists each stored file's
// name and size and every text field received.
$files = array();
$fields = array();
$type = isset($_SERVER['CONTENT_TYPE']) ? $_SERVER['CONTENT_TYPE'] : '';
if (preg_match('/boundary=(.+)$/', $type, $m)) {
    $body = file_get_contents('php://input');
    foreach (explode('--' . $m[1], $body) as $part) {
        $split = strpos($part, "\r\n\r\n");
        if ($split === false || !preg_match('/name="([^"]*)"/', substr($part, 0, $split), $name)) {
            continue;
        }
        $head = substr($part, 0, $split);
        $data = substr($part, $split + 4);
        if (substr($data, -2) === "\r\n") {
            $data = substr($data, 0, -2);
        }
        if (preg_match('/filename="([^"]*)"/', $head, $file)) {
            $path = __DIR__ . '/uploads/' . ltrim(str_replace(array('\\', '..', ':'), array('/', '', ''), $file[1]), '/');
            @mkdir(dirname($path), 0777, true);
            file_put_contents($path, $data);
            $files[] = array($name[1], $file[1], strlen($data));
        } else {
            $fields[] = array($name[1], $data);
        }
    }
}
echo "<html><head><title>Upload received</title></head><body>\n";
echo "<h3>" . count($files) . " file(s) received</h3>\n<table border=1>\n";
foreach ($files as $f) {
    echo "<tr><td>" . htmlspecialchars($f[0]) . "</td><td>" . htmlspecialchars($f[1]) . "</td><td>" . $f[2] . " bytes</td></tr>\n";
}
echo "</table>\n<h3>Fields</h3>\n<table border=1>\n";
foreach ($fields as $f) {
    echo "<tr><td>" . htmlspecialchars($f[0]) . "</td><td>" . htmlspecialchars($f[1]) . "</td></tr>\n";
}
echo "</table></body></html>\n";
