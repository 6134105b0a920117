// Calculation script for one calculated field. Before running, the form screen fills in, in the
// lines below, the data (field key -> value of the fields the formula reads, plus
// metaSubmissionId, metaStartFormTimeStamp and fieldMetaData {key: {timestamp}}), the list
// numbers (field key -> summed numbers of the selected list items) and the formula, which is the
// body of the function it then calls.

var data = [$CALC_DATA$][0] || {};
var calcNumbers = [$CALC_NUMBERS$][0] || {};

function value(key) {
    var v = data[key];
    return (v === undefined || v === null) ? '' : v;
}

function valueNumber(key) {
    if (calcNumbers[key] !== undefined && calcNumbers[key] !== null) {
        return Number(calcNumbers[key]);
    }
    return valueAsNumber(key);
}

function valueAsNumber(key) {
    var v = value(key);
    if (v instanceof Array) {
        v = v.length > 0 ? v[0] : '';
    }
    var n = parseFloat(v);
    return isNaN(n) ? 0 : n;
}

function fieldMetaValue(key, name) {
    var meta = data.fieldMetaData;
    if (meta && meta[key] && meta[key][name] !== undefined) {
        return meta[key][name];
    }
    return '';
}

function formMetaValue(name) {
    var v = data[name];
    return (v === undefined || v === null) ? '' : v;
}

function executeRules() {
$CALC_RULES$
};
