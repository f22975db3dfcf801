// Stand-in for the NHTSA VIN-decoding service of VehicleInfoFacade (GET <url><vin>?format=json), not the real
// service: it runs on this machine and decodes the VIN with the npm package vin-decode. It answers the vPIC form
// {"Results":[{"Variable","Value"},...]}: Make from vin-decode's manufacturer, Model empty (vin-decode gives no
// model), Model Year from its year (null when it can't tell); a VIN vin-decode refuses gets no results.
// It listens on 127.0.0.1 on a free port and prints the port on stdout.
const http = require('http');
const vinDecode = require('vin-decode').default;

const server = http.createServer((request, response) => {
    const vin = decodeURIComponent(new URL(request.url, 'http://127.0.0.1').pathname.split('/').pop());
    const decoder = vinDecode(vin);
    const results = [];
    if (decoder) {
        const info = decoder.decode();
        results.push({Variable: 'Make', Value: info.manufacturer || null});
        results.push({Variable: 'Model', Value: ''});
        results.push({Variable: 'Model Year', Value: info.year ? String(info.year) : null});
    }
    response.writeHead(200, {'Content-Type': 'application/json'});
    response.end(JSON.stringify({Count: results.length, SearchCriteria: 'VIN:' + vin, Results: results}));
});
server.listen(0, '127.0.0.1', () => console.log(server.address().port));
